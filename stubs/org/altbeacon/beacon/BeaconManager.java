// Plain stand-in for the AltBeacon BLE library, which is not served here: the scanner is a device, and there is no BLE radio here, so it never reports a beacon. See README, "stubs/".
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {
    private static BeaconManager sInstance;

    private final Context mContext;
    private final List<BeaconParser> mParsers = new ArrayList<>();
    private final Set<MonitorNotifier> mNotifiers = new HashSet<>();
    private final Set<Region> mMonitoredRegions = new HashSet<>();
    private final Set<BeaconConsumer> mConsumers = new HashSet<>();
    private long mBackgroundBetweenScanPeriod;

    private BeaconManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        // AltBeacon keeps one instance per process; this stub makes a new one whenever the
        // application context differs, losing its parsers, notifiers, regions and bound consumers.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new BeaconManager(context);
        }
        return sInstance;
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
        mBackgroundBetweenScanPeriod = millis;
    }

    public List<BeaconParser> getBeaconParsers() {
        return mParsers;
    }

    /** Whether Bluetooth is on; a device without Bluetooth LE throws BleNotAvailableException. */
    public boolean checkAvailability() throws BleNotAvailableException {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The scan service connects at once; the consumer hears of it on the main thread. */
    public void bind(final BeaconConsumer consumer) {
        if (mConsumers.add(consumer)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mConsumers.contains(consumer)) {
                        consumer.onBeaconServiceConnect();
                    }
                }
            });
        }
    }

    public void unbind(BeaconConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public boolean isBound(BeaconConsumer consumer) {
        return mConsumers.contains(consumer);
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        mNotifiers.add(notifier);
    }

    /**
     * Only records the region; nothing scans, so added notifiers are never called, whereas
     * AltBeacon reports region entry and exit to them.
     */
    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        mMonitoredRegions.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        mMonitoredRegions.remove(region);
    }

    public Set<Region> getMonitoredRegions() {
        return mMonitoredRegions;
    }
}
