package app.teltefen.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// A server profile; the service finds it by the UUID string it is started with.
public class ProfileManager {
    public static final Map<String, ProfileManager> mProfiles = new HashMap<>();
    private final UUID mUuid = UUID.randomUUID();
    final String mServerAddress;

    private ProfileManager(String serverAddress) {
        mServerAddress = serverAddress;
    }

    public static ProfileManager create(String serverAddress) {
        ProfileManager profile = new ProfileManager(serverAddress);
        mProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
