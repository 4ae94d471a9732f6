package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

/** The bound client's side: receives each published state as a Bundle (UsbApState.toBundle). */
public interface UsbApCallback {
    void onStateChanged(Bundle state) throws RemoteException;
}
