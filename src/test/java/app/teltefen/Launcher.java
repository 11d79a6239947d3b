package app.teltefen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start, `mvn -q test -Dtest=Launcher`: opens the main screen on a Robolectric phone and prints it.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        try (Phone phone = new Phone(VPNManager.Server_IPS)) {
            Activity_Base screen = phone.open();
            System.out.println("Server: " + phone.text(R.id.location_view)
                    + " (flag " + screen.getResources().getResourceEntryName(phone.flag()) + ")"
                    + "\nStatus: " + phone.text(R.id.location_view1)
                    + "\nDown: " + phone.text(R.id.textView7) + "  Up: " + phone.text(R.id.textView22)
                    + "\nBanner: " + phone.text(R.id.adView));
        }
    }
}
