/*
 * Discovers nearby Bluetooth devices, then looks up a serial-port service on the one the user
 * picks, and publishes the results through public fields that a polling screen reads. The
 * constructor starts run() on its own thread; run() starts a general inquiry and then blocks in
 * wait(). deviceDiscovered collects devices, and inquiryCompleted turns them into at most 20 names
 * and sets inquiryDone. selectDevice is meant to follow that, since it picks from the collected
 * devices and its notify() lets run() go on to the service search. servicesDiscovered stores the
 * first connection URL in the static serviceUrl, and serviceSearchCompleted sets servicesReady.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothScanner implements Runnable, DiscoveryListener {
	private DiscoveryAgent agent;
	
	private Vector foundDevices = new Vector();
	public String[] deviceNames = new String[50];
	public int deviceCount = 0;
	private UUID[] serviceUuids;
	public RemoteDevice selectedDevice;
	public static String serviceUrl = "";
	public boolean inquiryDone;
	private boolean inquiring, searchingServices;
	public boolean servicesReady;
	
	
	public BluetoothScanner() {
		// 0x1101 is the standard 16-bit Serial Port Profile UUID, so the search only looks for
		// records of that service.
		serviceUuids = new UUID[] {new UUID(0x1101)};
		inquiryDone = false;
		inquiring = false;
		searchingServices = false;
		servicesReady = false;
		new Thread(this).start();
	}
	
	// тут ссылка
	public static String getServiceUrl() {
		return serviceUrl;
	}
	
	/**
	 * The index is a position in the name list that inquiryCompleted builds; it matches
	 * foundDevices because names are made in the same order for the first 20 devices.
	 */
	public final void selectDevice(int index) {
		agent.cancelInquiry(this);
		selectedDevice = (RemoteDevice) foundDevices.elementAt(index);
		// для того чтобы отпустить поток
		synchronized (this) {
			// notify - это уведомить поток (на нужность) 
			this.notify();
		}
		
		
	}
	
	public final void run() { 

		// This only spins while an earlier inquiry or search is flagged; both flags are false at
		// construction, so a new scanner goes straight through.
		while (inquiring || searchingServices)
			Thread.yield();

		foundDevices = null;
		// новый список устройств
		foundDevices = new Vector();
		
		deviceNames = null;
		deviceNames = new String[20];
		deviceCount = 0;
		selectedDevice = null;
		servicesReady = false;
		inquiryDone = false;
		serviceUrl = "";
		try {
			// агент обнаружения локального устройства
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			inquiring = true;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			System.out.println("Inqare started");
			
			synchronized (this) {
				try {
					// останавливается до notify() или notifyAll().
					this.wait();
				} catch (Exception e) {}
			}
			searchingServices = true;
			System.err.println("Starting services at " + selectedDevice.getFriendlyName(false));// debug
			agent.searchServices(null, serviceUuids, selectedDevice, this);
		} catch (Exception e) {
			System.err.println("Can't initialize bluetooth: " + e);// debug
		}
	}
	
	public final void deviceDiscovered(RemoteDevice device, DeviceClass p) {
		foundDevices.addElement(device);
	}
	
	/**
	 * The requirement 0 asks for a URL without authentication or encryption, and true asks for the
	 * local side to be master.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) { 
		// Keeps only the first record's URL.
		if (serviceUrl.compareTo("") == 0) serviceUrl = servRecord[0].getConnectionURL(0, true);
	}
	
	/**
	 * servicesReady is set whatever respCode is, so a reader must also check that serviceUrl is
	 * non-empty.
	 */
	public final void serviceSearchCompleted(int transID, int respCode) {
		System.out.println("serviceSearchCompleted - " + respCode);
		searchingServices = false;
		servicesReady = true;
	}
	
	public final void inquiryCompleted(int discType) {
		System.out.println("inquiryCompleted (" + foundDevices.size() + ")" + discType);
		deviceCount = 0;
		// делаем список найденных bluetooth устройств
		for (int i = 0; (i < foundDevices.size()) && (i < 20); i++) {
			try {
				deviceNames[deviceCount] = ((RemoteDevice) foundDevices.elementAt(i)).getFriendlyName(false);
				deviceCount++;
			} catch (Exception e) {
				// A device whose friendly name can't be read still gets a slot, which keeps
				// deviceNames lined up with foundDevices.
				deviceNames[deviceCount] = "Unknown #" + i; deviceCount++;
				System.out.println(i + " : " + "Failed to get FriendlyName");
				
			}
			System.out.println(i + " : " + deviceNames[deviceCount - 1]);
		}
		System.out.println("Device names done");
		inquiring = false;
		inquiryDone = true;
	}
}
