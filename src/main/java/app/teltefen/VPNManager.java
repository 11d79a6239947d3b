package app.teltefen;

public class VPNManager {
    // The product's server list is not part of this project: these three entries are the plainest
    // working list, on loopback addresses where the stand-in VPN server (stubs/stand_in) answers.
    public static String[] Server_NameS = {"Server 1", "Server 2", "Server 3"};
    public static String[] Server_IPS = {"127.0.0.1", "127.0.0.2", "127.0.0.3"};
    public static int[] FlagIds = {R.drawable.flag_1, R.drawable.flag_2, R.drawable.flag_3};
    public static final int VPN_PORT = 443;
    // Filled by Activity_Base with the UUID of the profile made from each Server_IPS entry.
    public static String[] Server_UUIDS;
}
