/*
 * Holds one route as a list of waypoints plus its metadata, and moves it between a GPX file, a
 * server and a connected module. readFromFile and writeToFile map the fields and waypoints to a
 * gpx document with a metadata block and one rte of rtept elements, using the tag fields as
 * element names in both directions. Both need filePath set, usually through computeFilePath once
 * routeId is known. simplifyRoute replaces the waypoint list with a Ramer Douglas Peucker
 * reduction measured in a local UTM projection. startTransfer sends the written file, a handler
 * flags the module's acknowledgement, and the finish listener hands this route to the session and
 * telemetry.
 */
package app.data;

import static java.lang.Math.pow;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.material.tabs.TabLayout;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.protocol.RufusProtocol;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.download.FileSendTask;
import app.download.FileTransferRequest;
import app.download.TaskListener;
import app.network.DeleteRoutesTask;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.UserProfile;

public class GpxRoute {
	private static final String TAG = "h";

	/**
	 * An inner, non-static class, so each instance belongs to a GpxRoute; the fields are protected
	 * and are read directly by distance, toUtm and perpendicularDistance.
	 */
	public class Waypoint {
		protected double latitude;
		protected double longitude;
		protected double elevation;

		public Waypoint(double latitude, double longitude, double elevation) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.elevation = elevation;
		}

		public double getElevation() {
			return elevation;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}

	/**
	 * Easting and northing are in meters on the UTM grid; zoneNumber records which zone was used
	 * so that other points can be projected onto the same grid.
	 */
	private class UtmPoint {

		public double easting;
		public double northing;
		public int zoneNumber;

		UtmPoint(double easting, double northing, int zoneNumber) {
			this.easting = easting;
			this.northing = northing;
			this.zoneNumber = zoneNumber;
		}
	}

	/**
	 * Public and mutable; simplifyRoute assigns a new list, so a reference taken earlier through
	 * getWaypoints keeps pointing at the old, unsimplified list.
	 */
	public List<Waypoint> waypoints;
	private String end;

	/**
	 * Stays empty until setFilePath or computeFilePath runs; with an empty path, writeToFile finds
	 * no parent directory and writes nothing.
	 */
	private String filePath = "";
	private boolean modified = false;

	private double averageSlope;
	private double elevationGain;
	private double length;
	private double maxElevation;
	private double maxSlope;

	private double minElevation;
	private String name;
	private String start;
	private FileSendTask transferTask;
	private ModuleStatusHandler statusHandler;

	/*
	 *	Roadbook metadata
	 */
	// Communication server route id
	private int routeId;

	/**
	 * Read from and written to the metadata block only; nothing else in this class uses it.
	 */
	private int routePrecision;

	private int routeStatus;

	/**
	 * Each tag name is used both when writing and when reading metadata, so renaming one changes
	 * the file format for both directions together.
	 */
	private String tagAverageSlope = "averageslope";
	private String tagElevationGain = "elevationgain";
	private String tagEnd = "end";
	private String tagLength = "length";
	private String tagMaxElevation = "maxelevation";
	private String tagMaxSlope = "maxslope";
	private String tagMinElevation = "minelevation";
	private String tagName = "name";
	private String tagRouteId = "id";
	private String tagRoutePrecision = "routeprecision";
	private String tagRouteStatus = "routestatus";
	private String tagStart = "start";

	/**
	 * Taken from the registry's current connection at construction; it supplies the routes
	 * directory and the user id sent with delete requests.
	 */
	private UserProfile config;

	public GpxRoute() {
		waypoints = new ArrayList<>();
		config = RufusRegistry.getInstance().getConnection().getUser();
	}

	/**
	 * Recursive Ramer Douglas Peucker: keeps the two end points, finds the inner point farthest
	 * from the line between them, and recurses on both halves when it splits. Lists of two or more
	 * points always come back as a new list; shorter ones are logged and copied unchanged.
	 */
	private List<Waypoint> simplify(List<Waypoint> wps, double epsilon) {
		double dmax = 0;
		int index = 0;

		if (wps.size() >= 2) {
			int end = wps.size() - 1;
			// The split below happens when the farthest point deviates by more than epsilon, or
			// when some inner point deviates by more than zero and the end points are over 1 meter
			// apart by great-circle distance. So for three points with the middle one 0.05 m off a
			// 50 m line, the middle point is still kept.
			List<Waypoint> ret = new ArrayList<>();

			// Only indices 1 to end-1 are checked, so index stays 0 when every inner point lies
			// exactly on the line or there are none; with two points the loop is skipped and the
			// else branch returns both.
			for (int i = 1; i < end; i++) {
				double d = perpendicularDistance(wps.get(i), wps.get(0), wps.get(end));
				if (d > dmax) {
					index = i;
					dmax = d;
				}
			}

			// Splitting is only possible at an inner point
			if (dmax > epsilon || (index > 0 && distance(wps.get(0),wps.get(end)) > 1)) {
				//Recursive call
				List<Waypoint> recResults1 = simplify(wps.subList(0, index + 1), epsilon);
				// Both halves include the split point and are strictly shorter than wps, since
				// index lies between 1 and end-1, so the recursion always ends. subList gives
				// views, not copies.
				List<Waypoint> recResults2 = simplify(wps.subList(index, wps.size()), epsilon);
				// The last element of the first half is the split point, which also starts the
				// second half; dropping it here stops the point appearing twice.
				ret.addAll(recResults1.subList(0, recResults1.size() - 1));
				ret.addAll(recResults2);
			} else {
				ret.add(wps.get(0));
				ret.add(wps.get(end));
			}
			return ret;
		} else {
			Log.e(TAG, "Too few points for Ramer Douglas Peucker algorithm.");
		}
		return new ArrayList<>(wps);
	}

	/**
	 * Haversine great-circle distance in meters on a sphere of radius 6378137. Clamping h to 1
	 * keeps asin defined when rounding pushes it slightly above 1 for nearly antipodal points.
	 */
	private double distance(Waypoint a, Waypoint b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double h = pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * pow(Math.sin(dLon / 2), 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(Math.min(1, h)));
	}

	/**
	 * A zone above 0 replaces the point's own zone, so points of one segment share one origin.
	 */
	private UtmPoint toUtm(double wpLatitude, double wpLongitude, int zone) {

		// Wraps the longitude used for zone selection into the range -180 to 180: for 190, it
		// becomes 370, tmp is 1, then 10, then -170.
		double longitude_for_zone = wpLongitude + 180;
		int tmp = (int) (longitude_for_zone / 360);
		longitude_for_zone -= tmp * 360;
		longitude_for_zone -= 180;

		// The projection formulas below use radians; the raw wpLongitude is converted, not the
		// wrapped value.
		double latitude = wpLatitude * new Double(Math.PI / 180);
		double longitude = wpLongitude * new Double(Math.PI / 180);

		// Six-degree zones numbered from 180 W: longitude 10 gives (190 / 6) = 31, plus 1, so zone
		// 32.
		int zoneNumber = (int) ((longitude_for_zone + 180) / 6) + 1;

		// Standard UTM exceptions: zone 32 is widened over southwest Norway, and the band from 72
		// to 84 degrees uses only zones 31, 33, 35 and 37.
		if (wpLatitude >= 56.0 && wpLatitude < 64.0 && longitude_for_zone >= 3.0 && longitude_for_zone < 12.0) {
			zoneNumber = 32;
		}
		if (wpLatitude >= 72.0 && wpLatitude < 84.0) {
			if (longitude_for_zone >= 0.0 && longitude_for_zone < 9.0)
				zoneNumber = 31;
			else if (longitude_for_zone >= 9.0 && longitude_for_zone < 21.0)
				zoneNumber = 33;
			else if (longitude_for_zone >= 21.0 && longitude_for_zone < 33.0)
				zoneNumber = 35;
			else if (longitude_for_zone >= 33.0 && longitude_for_zone < 42.0)
				zoneNumber = 37;
		}

		// Applied after the exceptions, so a caller's zone always wins; perpendicularDistance
		// relies on this to put all three points on one grid.
		if (zone > 0) {
			zoneNumber = zone;
		}

		// Central meridian of the zone: zone 32 gives 31 * 6 - 180 + 3 = 9 degrees.
		double longitudeOrigin = (zoneNumber - 1) * 6 - 180 + 3; // +3 put origin
		// in middle of zone

		double longitudeOrigin_rad = longitudeOrigin * new Double(Math.PI / 180);

		{
			// WGS84 equatorial radius and eccentricity squared with the UTM scale factor 0.9996 at
			// the central meridian.
			double k0 = 0.9996;
			double a = 6378137;
			double eccSquared = 0.00669438;
			double eccPrimeSquared;
			double N, T, C, A, M;

			eccPrimeSquared = (eccSquared) / (1 - eccSquared);

			// N is the radius of curvature in the prime vertical, T and C are latitude terms, and
			// A is the longitude offset from the central meridian scaled by cos(latitude).
			N = a / Math.sqrt(1 - eccSquared * Math.sin(latitude) * Math.sin(latitude));
			T = Math.tan(latitude) * Math.tan(latitude);
			C = eccPrimeSquared * Math.cos(latitude) * Math.cos(latitude);
			A = Math.cos(latitude) * (longitude - longitudeOrigin_rad);

			// M is the meridian arc length from the equator to the latitude, as a series in the
			// eccentricity.
			M = a * ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * (latitude)
					- (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(latitude * 2)
					+ (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(latitude * 4)
					- (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(latitude * 6));

			// Transverse Mercator series for easting, shifted by the 500000 m false easting so
			// that points west of the central meridian stay positive.
			double easting = (k0 * N * (A + (1 - T + C) * A * A * A / 6 + (5 - 18 * T + T * T + 72 * C - 58 * eccPrimeSquared) * A * A * A * A * A / 120) + 500000);

			double northing = (k0 * (M + N * Math.tan(latitude) * (A * A / 2 + (5 - T + 9 * C + 4 * C * C) * A * A * A * A / 24
					+ (61 - 58 * T + T * T + 600 * C - 330 * eccPrimeSquared) * A * A * A * A * A * A / 720)));

			// The radian value has the same sign as the degrees, so this tests for the southern
			// hemisphere.
			if (latitude < 0) {
				northing += 10000000.0; //10000000 meter offset for southern hemisphere
			}

			return new UtmPoint(easting, northing, zoneNumber);
		}
	}

	/**
	 * Distance in meters from p to the infinite line through ls and le, not to the segment, since
	 * tscal is never clamped. All three points use the zone of ls. When ls and le coincide, length
	 * is 0, dx and dy stay 0, and the result is the distance from p to ls.
	 */
	private double perpendicularDistance(Waypoint p, Waypoint ls, Waypoint le) {
		UtmPoint p2 = toUtm(ls.latitude, ls.longitude, 0);
		UtmPoint p1 = toUtm(p.latitude, p.longitude, p2.zoneNumber);
		UtmPoint p3 = toUtm(le.latitude, le.longitude, p2.zoneNumber);
		double dx = p3.easting - p2.easting;
		double dy = p3.northing - p2.northing;
		double length = pow(pow(dx, 2) + pow(dy, 2), 0.5);
		if (length > 0) {
			dx = dx / length;
			dy = dy / length;
		}
		double pa = p1.easting - p2.easting;
		double pb = p1.northing - p2.northing;
		double tscal = dx * pa + dy * pb;

		return pow(pow(pa - dx * tscal, 2) + pow(pb - tscal * dy, 2), 0.5);
	}

	public void setElevationGain(double elevationGain) {
		this.elevationGain = elevationGain;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public void setMaxElevation(double maxElevation) {
		this.maxElevation = maxElevation;
	}

	public void setMaxSlope(double maxSlope) {
		this.maxSlope = maxSlope;
	}

	public void setMinElevation(double minElevation) {
		this.minElevation = minElevation;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRoutePrecision(int routePrecision) {
		this.routePrecision = routePrecision;
	}

	public void setRouteStatus(int routeStatus) {
		this.routeStatus = routeStatus;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void addWaypoint(double latitude, double longitude, double altitude) {
		waypoints.add(new Waypoint(latitude, longitude, altitude));
	}

	public void simplifyRoute()
	{
		// The tolerance is compared against UTM distances, so it is in meters.
		waypoints = simplify(waypoints,0.100000001f);
	}

	/**
	 * Deletes the local file at filePath, then starts a DeleteRoutesTask on the thread pool with
	 * the server URL, session id, user id and routeId as strings; a failed delete is not reported.
	 */
	public void upload() {
		// Delete local archive
		(new File(filePath)).delete();
		// Send the delete to the server
		new DeleteRoutesTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RufusRegistry.getInstance().getConnection().getServerUrl(), RufusRegistry.getInstance().getConnection().getServerSessionId(), Integer.toString(config.getUserId()),
				Integer.toString(routeId));
	}

	public void computeFilePath() {
		// Depends on routeId and config, so set routeId first; the name route<id>.gpx matches the
		// routefile parameter set in TransferListener.onFinished.
		filePath = DeviceConnection.StoragePaths.routesDir(config) + "/route" + routeId + ".gpx";
	}

	public double getElevationGain() {
		return this.elevationGain;
	}

	public String getEnd() {
		return this.end;
	}

	public boolean isModified() {
		return this.modified;
	}

	public double getLength() {
		return this.length;
	}

	public double getMaxElevation() {
		return this.maxElevation;
	}

	public double getMinElevation() {
		return this.minElevation;
	}

	public String getName() {
		return this.name;
	}

	public String getStart() {
		return this.start;
	}
	
	/**
	 * Returns the text of the first descendant with that name, or "0" if there is none, so numeric
	 * fields parse to 0 and string fields read as "0" when their tag is missing.
	 */
	public String getTagText(String tagName, Element e) {
		NodeList list = e.getElementsByTagName(tagName); 
		if (list.getLength() > 0) return list.item(0).getTextContent();
		else return "0"; //parse default
	}

	public List<Waypoint> getWaypoints() {
		return this.waypoints;
	}

	/**
	 * Parses the GPX at filePath and appends its points to the current list, so calling it twice
	 * duplicates the waypoints. Parser and IO errors are only printed, but a non-numeric value
	 * throws NumberFormatException out of this method.
	 */
	public void readFromFile() {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
			.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File(filePath));
			
			NodeList nodeList = doc.getElementsByTagName("metadata");
			if (nodeList.getLength() > 0) {
				Element nodeMetaData = (Element) nodeList.item(0);
				// Each numeric value is parsed straight from the tag text; an empty element gives
				// an empty string and so fails to parse.
				this.routeId = Integer.valueOf(getTagText(tagRouteId, nodeMetaData));
				this.name = getTagText(tagName, nodeMetaData);
				this.start = getTagText(tagStart, nodeMetaData);
				this.end = getTagText(tagEnd, nodeMetaData);
				this.length = Double.valueOf(getTagText(tagLength, nodeMetaData));
				this.maxElevation = Double.valueOf(getTagText(tagMaxElevation, nodeMetaData));
				this.minElevation = Double.valueOf(getTagText(tagMinElevation, nodeMetaData));
				this.elevationGain = Double.valueOf(getTagText(tagElevationGain, nodeMetaData));
				this.maxSlope = Double.valueOf(getTagText(tagMaxSlope, nodeMetaData));
				this.averageSlope = Double.valueOf(getTagText(tagAverageSlope, nodeMetaData));
				this.routePrecision = Integer.valueOf(getTagText(tagRoutePrecision, nodeMetaData));
				this.routeStatus = Integer.valueOf(getTagText(tagRouteStatus, nodeMetaData));
			} else {
				// Without a metadata block, every numeric field gets -1 and the strings get
				// placeholder words.
				this.routeId = -1;
				this.name = "Name";
				this.start = "Start";
				this.end = "End";
				this.length = -1;
				this.maxElevation = -1;
				this.minElevation = -1;
				this.elevationGain = -1;
				this.maxSlope = -1;
				this.averageSlope = -1;
				this.routePrecision = -1;
				this.routeStatus = -1;
			}
			// Route waypoints
			nodeList = doc.getElementsByTagName("rte");
			// Only rtept elements under the first rte are read; without rte, nodeList stays the
			// empty result of the rte lookup and no waypoints are added.
			nodeList = (nodeList.getLength() > 0 ? ((Element)nodeList.item(0)).getElementsByTagName("rtept") : nodeList);
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element nodeWp = (Element) nodeList.item(i);
				// A point without an ele child gets elevation 0 through getTagText; missing lat or
				// lon attributes give empty strings, which fail to parse.
				this.addWaypoint(
					Double.parseDouble(nodeWp.getAttribute("lat")),
					Double.parseDouble(nodeWp.getAttribute("lon")),
					Double.parseDouble(getTagText("ele", nodeWp))
				);
			}
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace(); //ignore
		} catch (SAXException e) {
			e.printStackTrace(); //ignore
		}
	}

	/**
	 * Builds the whole document in memory first and writes it only after the parent directory
	 * exists or has been created. Metadata order matches the read order, though reading looks tags
	 * up by name.
	 */
	public void writeToFile() {
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.newDocument();

			// <gpx></gpx>
			Element rootElement = doc.createElement("gpx");
			doc.appendChild(rootElement);

			// <gpx> <gpx version="1.1">
			Attr attr = doc.createAttribute("version");
			attr.setValue("1.1");
			rootElement.setAttributeNode(attr);
			// <gpx> <gpx version="1.1" creator="rufus-tablet-gui">
			attr = doc.createAttribute("creator");
			attr.setValue("rufus-tablet-gui");
			rootElement.setAttributeNode(attr);

			// <gpx> <metadata>
			Element metadata = doc.createElement("metadata");
			rootElement.appendChild(metadata);

			Element tmpCDataElement = doc.createElement(tagRouteId);
			tmpCDataElement.appendChild(doc.createTextNode(Integer.toString(routeId)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagName);
			// createTextNode takes the name as it stands; readFromFile fills it with "Name" or "0"
			// when it was absent from the file.
			tmpCDataElement.appendChild(doc.createTextNode(name));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagStart);
			tmpCDataElement.appendChild(doc.createTextNode(start));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagEnd);
			tmpCDataElement.appendChild(doc.createTextNode(end));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagLength);
			tmpCDataElement.appendChild(doc.createTextNode(Double.toString(length)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagMaxElevation);
			tmpCDataElement.appendChild(doc.createTextNode(Double.toString(maxElevation)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagMinElevation);
			tmpCDataElement.appendChild(doc.createTextNode(Double.toString(minElevation)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagElevationGain);
			tmpCDataElement.appendChild(doc.createTextNode(Double.toString(elevationGain)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagMaxSlope);
			tmpCDataElement.appendChild(doc.createTextNode(Double.toString(maxSlope)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagAverageSlope);
			tmpCDataElement.appendChild(doc.createTextNode(Double.toString(averageSlope)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagRoutePrecision);
			tmpCDataElement.appendChild(doc.createTextNode(Integer.toString(routePrecision)));
			metadata.appendChild(tmpCDataElement);

			tmpCDataElement = doc.createElement(tagRouteStatus);
			tmpCDataElement.appendChild(doc.createTextNode(Integer.toString(routeStatus)));
			metadata.appendChild(tmpCDataElement);

			// <gpx> <rte>
			Element rtE = doc.createElement("rte");
			rootElement.appendChild(rtE);

			// <gpx> <rte> <rtept>
			for (Waypoint wp : waypoints) {
				// One rtept per waypoint in list order, with lat and lon as attributes and the
				// elevation as an ele child, the shape readFromFile expects.
				Element rtePtE = doc.createElement("rtept");
				rtE.appendChild(rtePtE);
				// <gpx> <rte> <rtept lat="54.123456">
				attr = doc.createAttribute("lat");
				attr.setValue(Double.toString(wp.getLatitude()));
				rtePtE.setAttributeNode(attr);
				// <gpx> <rte> <rtept lat="54.123456" lon="28.123456">
				attr = doc.createAttribute("lon");
				attr.setValue(Double.toString(wp.getLongitude()));
				rtePtE.setAttributeNode(attr);
				// <gpx> <rte> <rtept lat="54.123456" lon="28.123456"> <ele>
				// 0.0</ele>
				Element tmpRtePt = doc.createElement("ele");
				tmpRtePt.appendChild(doc.createTextNode(Double.toString(wp.getElevation())));
				rtePtE.appendChild(tmpRtePt);
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			File f = new File(filePath);
			File pathToFile = f.getParentFile();
			// A bare file name or empty path has no parent, so nothing is written; the return
			// skips the transform.
			if (pathToFile == null) {
				Log.e(TAG,"Failed to create path to routes");
				return;
			}
			// mkdirs can fail, for example without storage permission; both failures log and
			// return without writing.
			if (!pathToFile.isDirectory() && !pathToFile.mkdirs()) {
				Log.e(TAG,"Failed to create path to routes " + pathToFile);
				return;
			}

			// The Transformer's default output settings are used, so no indentation is applied.
			StreamResult result = new StreamResult(f);
			transformer.transform(source, result);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the file at filePath, so writeToFile must have run first; if the file does not exist,
	 * only the status handler is installed and nothing is sent.
	 */
	public void startTransfer() {
		// Installed before the task exists, so a status message arriving early finds transferTask
		// null or points to the previous task.
		RufusRegistry.getInstance().getSession().setModuleStatusHandler(statusHandler = new ModuleStatusHandler());
		File route = new File(filePath);
		if (route.exists()) {
			PowerManager pm = (PowerManager) RufusRegistry.getContext().getSystemService(Context.POWER_SERVICE);
			// The task gets the PowerManager; one listener is attached before execution, so no
			// finish event is missed.
			transferTask = new FileSendTask(pm);
			transferTask.addListener(new TransferListener());
			FileTransferRequest request = new FileTransferRequest();
			request.setTransferType(RufusProtocol.RufusFileTransfer.FileTransferType.GPX_FILE);
			request.setCryptoType(RufusProtocol.CryptoType.PLAIN);
			request.setFile(route);
			// Runs on the shared thread pool rather than the serial AsyncTask executor, so it does
			// not queue behind other tasks.
			transferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		}
	}

	public void setAverageSlope(double averageSlope) {
		this.averageSlope = averageSlope;
	}
	
	/**
	 * Created on the calling thread, so its Looper is that thread's; startTransfer must be called
	 * from a thread that has one, such as the main thread.
	 */
	private class ModuleStatusHandler extends Handler {

		@Override
		public void handleMessage(Message inputMessage) {
			Bundle bundle = inputMessage.getData();
			// Bundle.getInt returns 0 for a missing key, so a message without these keys never
			// matches the acknowledgement check.
			int currentModuleCode = bundle.getInt("currentModuleCode");
			int currentStatusCode = bundle.getInt("currentStatusCode");
			Log.d(TAG, "ModuleStatusHandler: " + currentModuleCode + " " + currentStatusCode);
			// Module 8 reporting status 1 acknowledges the transfer
			if (currentModuleCode == 8 && currentStatusCode == 1 && transferTask != null) {
				transferTask.setAckReceived(true);
			}
		}
	}

	/**
	 * Only onFinished acts; progress and cancellation are ignored, so a cancelled transfer leaves
	 * the session parameters unchanged.
	 */
	private class TransferListener implements TaskListener {

		@Override
		public void onProgress() {
		}
		
		@Override
		public void onFinished() {
			// The file name is built the same way as in computeFilePath, so it matches the file
			// sent when filePath came from there.
			RufusRegistry.getInstance().getSession().setParameter("config.angularvelocitycontroller.waypointnavigation.routefile", "route" + String.valueOf(routeId) + ".gpx");
			RufusRegistry.getInstance().getSession().setParameter("config.angularvelocitycontroller.waypointnavigation.routename", name);
			RufusRegistry.getInstance().getConnection().getTelemetry().setActive(true);
			// Hands over this GpxRoute itself, not a copy, so later changes to its waypoints are
			// seen through telemetry.
			RufusRegistry.getInstance().getConnection().getTelemetry().setAutopilotRoute(GpxRoute.this);
			((TabLayout)((MainActivity)RufusRegistry.getContext()).findViewById(R.id.tabsBar)).getTabAt(1).select();
		}

		@Override
		public void onCancelled() {
		}

	}
}
