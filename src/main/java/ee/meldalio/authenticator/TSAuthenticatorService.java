/*
 * Answers every bind with the binder of a freshly created TSAuthenticator, which handles the
 * system's account requests.
 */
package ee.meldalio.authenticator;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

@SuppressLint("Registered")
public class TSAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        TSAuthenticator authenticator = new TSAuthenticator(this);
        return authenticator.getIBinder();
    }
}
