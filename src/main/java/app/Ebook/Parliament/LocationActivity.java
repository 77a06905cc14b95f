/*
 * Reads the last location known to the network provider and returns it as a map with "lat" and
 * "lng" inside a list.
 */
package app.Ebook.Parliament;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationActivity {
	private LocationManager mLocationManager = null;
	private Location mLocation = null;
	private HashMap<String, Object> map;
	private List<HashMap<String, Object>> array_list = new ArrayList<HashMap<String, Object>>();
	
	public List<HashMap<String, Object>> getLocation(Context context) {
			mLocationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			map = new HashMap<String, Object>();
			// No last known fix gives 0 for both lat and lng.
			if(mLocation == null) { //no last known location
				map.put("lat",0); 
				map.put("lng",0); 
			} else {
				map.put("lat", mLocation.getLatitude()); 
				map.put("lng", mLocation.getLongitude()); 
			}
			// array_list is a field, so each call on the same object adds one more map and returns
			// the same list.
			array_list.add(map);
		return array_list;
	}
}
