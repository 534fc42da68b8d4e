/*
 * Holds one route's metadata and its ordered waypoints, and moves them between memory, a GPX 1.1
 * file and the Rufus handle. Fields are filled by the setters or by loadFromGPXFile, and
 * generateFilepath builds the path from mID. saveAsGPXFile, loadFromGPXFile, deleteRoute and
 * sendRouteToRufus all act on the file at mFilepath. The track can be thinned by a recursive
 * Ramer-Douglas-Peucker pass that measures distances in UTM metres. After a send,
 * ModuleStatusHandler acknowledges the pending transfer, and SendFileProgressObserver then sets
 * the route parameters, turns the autopilot on and switches tabs.
 */
package com.alvedor.rufus.usersession;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.util.Log;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.IProgressObserver;
import com.alvedor.rufus.common.SendFileRequest;
import com.alvedor.rufus.common.SendFileTask;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.rufusdriver.api.IRufus;
import com.alvedor.rufus.server.UserSessionManager;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class for a Rufus route to navigate that consists of many waypoints.
 */
public class WaypointRoute {

    /**
     * Inner, non-static class, so each WayPoint belongs to a WaypointRoute instance. The distance
     * helpers read its fields directly, and altitude is saved as the GPX ele element.
     */
    public class WayPoint{
        protected double latitude;
        protected double longitude;
        protected double altitude;

        public WayPoint(double latitude, double longitude, double altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }
        public double getLatitude(){
            return this.latitude;
        }
        public double getLongitude(){
            return this.longitude;
        }
        public double getAltitude(){
            return this.altitude;
        }
    }

    private static final String TAG = WaypointRoute.class.getSimpleName();

    /**
     * mID appears in the metadata, in the generated file name, in the routefile parameter and in
     * the server delete request.
     */
    private int mID;
    private String mName;
    private String mStart;
    private String mEnd;
    private double mLength;
    private double mMaxElevation;
    private double mMinElevation;
    private double mElevationGain;
    private double mMaxSlope;
    private double mAverageSlope;
    private int mRoutePrecision;
    private int mRouteStatus;

    /**
     * The path shared by save, load, delete and send. While it is empty, the parent directory is
     * null, so saveAsGPXFile logs an error and writes nothing.
     */
    private String mFilepath = "";

    /**
     * Kept only in memory; the GPX file does not store it.
     */
    private boolean mIsMarked = false;

    /**
     * Kept so ModuleStatusHandler can acknowledge the transfer started by sendRouteToRufus.
     */
    private SendFileTask mSendFileTask;
    private ModuleStatusHandler mModuleStatusHandler;

    /**
     * Tag names used both to write and to read the metadata block. A tag missing from a file reads
     * back through getTextContent as "0".
     */
    private String ELEMENT_ID = "id";
    private String ELEMENT_NAME = "name";
    private String ELEMENT_START = "start";
    private String ELEMENT_END = "end";
    private String ELEMENT_LENGTH = "length";
    private String ELEMENT_MAXELEVATION = "maxelevation";
    private String ELEMENT_MINELEVATION = "minelevation";
    private String ELEMENT_ELEVATIONGAIN = "elevationgain";
    private String ELEMENT_MAXSLOPE = "maxslope";
    private String ELEMENT_AVERAGESLOPE = "averageslope";
    private String ELEMENT_ROUTEPRECISION = "routeprecision";
    private String ELEMENT_ROUTESTATUS = "routestatus";

    /**
     * Public and mutable, in route order. applyRamerDouglarPeuckerAlgorithm replaces this
     * reference with a new list, so references taken earlier through getTrack keep the old points.
     */
    public List<WayPoint> mTrack = new ArrayList<WayPoint>();

    /**
     * Captured when the route is constructed, so the routes path and the delete request use this
     * user even if the active user changes later.
     */
    private User user = RufusRegistry.getInstance().getSystem().getActiveUser();

    public void setID(int ID){
        this.mID = ID;
    }

    public void setName(String name){
        this.mName = name;
    }
    public String getName() { return this.mName; }

    public void setStart(String start){
        this.mStart = start;
    }
    public String getStart() {
        return this.mStart;
    }

    public void setEnd(String end){
        this.mEnd = end;
    }
    public String getEnd(){
        return this.mEnd;
    }

    public void setLenth(double lenth){
        this.mLength = lenth;
    }
    public double getLength(){ return this.mLength;
    }

    public void setMaxElevation(double maxElevation){
        this.mMaxElevation = maxElevation;
    }
    public double getMaxElevation() { return this.mMaxElevation; }

    public void setMinElevation(double minElevation){
        this.mMinElevation = minElevation;
    }
    public double getMinElevation() { return this.mMinElevation; }

    public void setElevationGain(double elevationGain){
        this.mElevationGain = elevationGain;
    }
    public double getElevationGain() { return this.mElevationGain; }

    public void setMaxSlope(double maxSlope){
        this.mMaxSlope = maxSlope;
    }

    public void setAverageSlope(double averageSlope){
        this.mAverageSlope = averageSlope;
    }

    public void setRoutePrecision(int routePrecision) { this.mRoutePrecision = routePrecision; }

    public void setRouteStatus(int routeStatus) { this.mRouteStatus = routeStatus; }

    public void setFilepath(String filepath){
        this.mFilepath = filepath;
    }

    /**
     * With mID 7 this gives "<user routes path>/route7.gpx". updateResult sends the same bare name
     * "route" + mID + ".gpx", so the two must stay in step.
     */
    public void generateFilepath(){
        this.mFilepath = com.alvedor.rufus.environment.System.SystemPaths.getUserRoutesPath(user) + "/" + "route" + this.mID + ".gpx";
    }

    public void setIsMarked(boolean isMarked) { this.mIsMarked = isMarked; }
    public boolean getIsMarked() { return this.mIsMarked; }

    /**
     * Appends without clearing. Points from loadFromGPXFile are therefore added after any points
     * already in mTrack.
     */
    public void addWaypoint(double latitude, double longitude, double altitude){
        mTrack.add(new WayPoint(latitude, longitude, altitude));
    }

    /**
     * Builds the whole DOM in memory, then writes it. Parser and transformer errors are only
     * printed, so the caller cannot tell whether a file was written.
     */
    public void saveAsGPXFile(){

        try {

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            Element root = document.createElement("gpx");
            document.appendChild(root);

            Attr rootVersion = document.createAttribute("version");
            rootVersion.setValue("1.1");
            root.setAttributeNode(rootVersion);

            Attr rootCreator = document.createAttribute("creator");
            rootCreator.setValue("rufus-tablet-gui");
            root.setAttributeNode(rootCreator);

            // Custom metadata children, one per field. Ints are written with Integer.toString and
            // doubles with Double.toString, and loadFromGPXFile parses them back with the matching
            // valueOf.
            Element metadata = document.createElement("metadata");
            root.appendChild(metadata);

            Element rufusIdNode = document.createElement(ELEMENT_ID);
            rufusIdNode.appendChild(document.createTextNode(Integer.toString(this.mID)));
            metadata.appendChild(rufusIdNode);

            Element rufusNameNode = document.createElement(ELEMENT_NAME);
            rufusNameNode.appendChild(document.createTextNode(this.mName));
            metadata.appendChild(rufusNameNode);

            Element rufusStartNode = document.createElement(ELEMENT_START);
            rufusStartNode.appendChild(document.createTextNode(this.mStart));
            metadata.appendChild(rufusStartNode);

            Element rufusEndNode = document.createElement(ELEMENT_END);
            rufusEndNode.appendChild(document.createTextNode(this.mEnd));
            metadata.appendChild(rufusEndNode);

            Element rufusLengthNode = document.createElement(ELEMENT_LENGTH);
            rufusLengthNode.appendChild(document.createTextNode(Double.toString(this.mLength)));
            metadata.appendChild(rufusLengthNode);

            Element rufusMaxElevationNode = document.createElement(ELEMENT_MAXELEVATION);
            rufusMaxElevationNode.appendChild(document.createTextNode(Double.toString(this.mMaxElevation)));
            metadata.appendChild(rufusMaxElevationNode);

            Element rufusMinElevationNode = document.createElement(ELEMENT_MINELEVATION);
            rufusMinElevationNode.appendChild(document.createTextNode(Double.toString(this.mMinElevation)));
            metadata.appendChild(rufusMinElevationNode);

            Element rufusElevationGainNode = document.createElement(ELEMENT_ELEVATIONGAIN);
            rufusElevationGainNode.appendChild(document.createTextNode(Double.toString(this.mElevationGain)));
            metadata.appendChild(rufusElevationGainNode);

            Element rufusMaxSlopeNode = document.createElement(ELEMENT_MAXSLOPE);
            rufusMaxSlopeNode.appendChild(document.createTextNode(Double.toString(this.mMaxSlope)));
            metadata.appendChild(rufusMaxSlopeNode);

            Element rufusAverageSlopeNode = document.createElement(ELEMENT_AVERAGESLOPE);
            rufusAverageSlopeNode.appendChild(document.createTextNode(Double.toString(this.mAverageSlope)));
            metadata.appendChild(rufusAverageSlopeNode);

            Element rufusRoutePrecisionNode = document.createElement(ELEMENT_ROUTEPRECISION);
            rufusRoutePrecisionNode.appendChild(document.createTextNode(Integer.toString(this.mRoutePrecision)));
            metadata.appendChild(rufusRoutePrecisionNode);

            Element rufusRouteStatusNode = document.createElement(ELEMENT_ROUTESTATUS);
            rufusRouteStatusNode.appendChild(document.createTextNode(Integer.toString(this.mRouteStatus)));
            metadata.appendChild(rufusRouteStatusNode);

            // One rte element with one rtept per waypoint, in track order. Latitude and longitude
            // go in attributes and altitude goes in a child ele element.
            Element rte = document.createElement("rte");
            root.appendChild(rte);

            for(WayPoint wp : this.mTrack){
                Element rtept = document.createElement("rtept");
                rte.appendChild(rtept);

                Attr lat = document.createAttribute("lat");
                lat.setValue(Double.toString(wp.getLatitude()));
                rtept.setAttributeNode(lat);

                Attr lon = document.createAttribute("lon");
                lon.setValue(Double.toString(wp.getLongitude()));
                rtept.setAttributeNode(lon);

                Element ele = document.createElement("ele");
                ele.appendChild(document.createTextNode(Double.toString(wp.getAltitude())));
                rtept.appendChild(ele);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(document);

            File f = new File(this.mFilepath);

            // Null when the path has no separator, for example the empty default path.
            File routesPath = f.getParentFile();

            if (null == routesPath) {
                Log.e(TAG, "Failed to create path to routes");
            } else if (!routesPath.isDirectory() && !routesPath.mkdirs()) {
                Log.e(TAG, "Failed to create path to routes " + routesPath);
            } else {
                StreamResult streamResult = new StreamResult(f);
                // Writes the file at mFilepath, replacing any existing content.
                transformer.transform(domSource, streamResult);
            }

        }catch(ParserConfigurationException e){
            e.printStackTrace();
        }catch (TransformerException e){
            e.printStackTrace();
        }

    }

    /**
     * Takes the text of the first element with that tag found at any depth below the given
     * element. A missing tag gives "0", so numeric fields parse to 0 and name, start or end become
     * "0".
     */
    public String getTextContent(String key, Element rte){
        NodeList n = rte.getElementsByTagName(key);
        if(n.getLength() > 0) {
            Node item = n.item(0);
            return item.getTextContent();
        }else{
            return "0";
        }
    }

    /**
     * Fills the fields and appends waypoints from the file at mFilepath. Parser and I/O errors are
     * only printed and leave the fields as they were. A non-numeric value makes valueOf throw
     * NumberFormatException, which is not caught here.
     */
    public void loadFromGPXFile(){
        try {

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Reject DTDs where supported, otherwise at least keep entity references unexpanded
            try {
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                documentBuilderFactory.setExpandEntityReferences(false);
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(this.mFilepath));

            // With no metadata element, the numbers become -1 and the strings become placeholders,
            // while waypoints are still read below.
            NodeList values0 = document.getElementsByTagName("metadata");
            if (values0.getLength() > 0) {
                Element el0 = (Element) values0.item(0);

                this.mID = Integer.valueOf(this.getTextContent(ELEMENT_ID, el0));
                this.mName = this.getTextContent(ELEMENT_NAME, el0);
                this.mStart = this.getTextContent(ELEMENT_START, el0);
                this.mEnd = this.getTextContent(ELEMENT_END, el0);
                this.mLength = Double.valueOf(this.getTextContent(ELEMENT_LENGTH, el0));
                this.mMaxElevation = Double.valueOf(this.getTextContent(ELEMENT_MAXELEVATION, el0));
                this.mMinElevation = Double.valueOf(this.getTextContent(ELEMENT_MINELEVATION, el0));
                this.mElevationGain = Double.valueOf(this.getTextContent(ELEMENT_ELEVATIONGAIN, el0));
                this.mMaxSlope = Double.valueOf(this.getTextContent(ELEMENT_MAXSLOPE, el0));
                this.mAverageSlope = Double.valueOf(this.getTextContent(ELEMENT_AVERAGESLOPE, el0));
                this.mRoutePrecision = Integer.valueOf(this.getTextContent(ELEMENT_ROUTEPRECISION, el0));
                this.mRouteStatus = Integer.valueOf(this.getTextContent(ELEMENT_ROUTESTATUS, el0));
            } else {

                this.mID = -1;
                this.mName = "Name";
                this.mStart = "Start";
                this.mEnd = "End";
                this.mLength = -1;
                this.mMaxElevation = -1;
                this.mMinElevation = -1;
                this.mElevationGain = -1;
                this.mMaxSlope = -1;
                this.mAverageSlope = -1;
                this.mRoutePrecision = -1;
                this.mRouteStatus = -1;

            }

            // Only the first rte is read, and every rtept below it is taken at any depth. A
            // missing lat or lon attribute yields "", which Double.valueOf rejects. A missing ele
            // reads as 0.
            NodeList values = document.getElementsByTagName("rte");
            if(values.getLength() > 0) {
                Element el = (Element) values.item(0);

                NodeList values2 = el.getElementsByTagName("rtept");

                for(int i=0;i<values2.getLength();i++) {

                    Element el2 = (Element) values2.item(i);

                    double lat = Double.valueOf(el2.getAttribute("lat"));
                    double lon = Double.valueOf(el2.getAttribute("lon"));

                    double ele = Double.valueOf(this.getTextContent("ele", el2));

                    this.addWaypoint(lat, lon, ele);

                }

            }

        }catch (ParserConfigurationException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }catch (SAXException e){
            e.printStackTrace();
        }

    }

    /**
     * The local delete result is ignored. The server request then runs asynchronously with
     * callback URL, session id, user id and route id, in that order.
     */
    public void deleteRoute(){

        File f = new File(this.mFilepath);
        f.delete();

        UserSessionManager.DeleteRoutesTask deleteRoutesTask =
                new UserSessionManager.DeleteRoutesTask();
        deleteRoutesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{ RufusRegistry.getInstance().getSystem().getServerCallBackURL(),
                RufusRegistry.getInstance().getSystem().getServerSessionId(),
                Integer.toString(user.getUserId()), Integer.toString(this.mID)});

    }

    public List<WayPoint> getTrack(){
        return this.mTrack;
    }

    /**
     * Distance in metres from point to the infinite line through start and end, in UTM
     * coordinates. It removes the component of the point's offset that lies along the unit
     * direction. With start (0,0), end (10,0) and point (5,3): the unit direction is (1,0), the
     * projection is 5, and the remainder (0,3) gives 3. If start equals end, mag is 0 and the
     * result is the plain distance to start.
     */
    private double perpendicularDistance(WayPoint point, WayPoint start, WayPoint end) {
        UTMPoint pointUTM = latLonToUtm(point.latitude, point.longitude);
        UTMPoint startUTM = latLonToUtm(start.latitude, start.longitude);
        UTMPoint endUTM = latLonToUtm(end.latitude, end.longitude);

        double dx = endUTM.easting - startUTM.easting;
        double dy = endUTM.northing - startUTM.northing;

        double mag = Math.pow(Math.pow(dx, 2) + Math.pow(dy, 2), 0.5);
        if(mag > 0.0)
        {
            dx /= mag; dy /= mag;
        }

        double pvx = pointUTM.easting - startUTM.easting;
        double pvy = pointUTM.northing - startUTM.northing;

        double pvdot = dx * pvx + dy * pvy;

        double dsx = pvdot * dx;
        double dsy = pvdot * dy;

        double ax = pvx - dsx;
        double ay = pvy - dsy;

        return Math.pow(Math.pow(ax, 2) + Math.pow(ay, 2), 0.5);
    }

    /**
     * Haversine distance in metres on a sphere of radius 6378137. Math.min keeps rounding from
     * pushing the asin argument above 1.
     */
    private double distance(WayPoint point1, WayPoint point2) {
        double dLat = Math.toRadians(point2.latitude - point1.latitude);
        double dLon = Math.toRadians(point2.longitude - point1.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(point1.latitude)) * Math.cos(Math.toRadians(point2.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6378137 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    /**
     * The tolerance of 0.1 is in metres, because perpendicularDistance works in UTM metres.
     */
    public void applyRamerDouglarPeuckerAlgorithm(){

        this.mTrack = applyRamerDouglasPeuckerAlgorithm(this.mTrack, 0.1f);

    }

    /**
     * Returns a new list and never changes data. The halves passed to the recursion are subList
     * views of it.
     */
    private List<WayPoint> applyRamerDouglasPeuckerAlgorithm(List<WayPoint> data, double epsilon) {

        List<WayPoint> output = null;

        // Fewer than two points returns a copy of them, so the recursive merge and the caller
        // always receive a list.
        if(data.size() < 2)
        {
            Log.e(TAG, "Too few points for Ramer Douglas Peucker algorithm.");
            output = new ArrayList<WayPoint>(data);
        }
        else
        {
            output = new ArrayList<WayPoint>();

            double dmax = 0.0;
            // Index stays 0 unless some inner point lies strictly off the chord. Any positive dmax
            // therefore comes with an index between 1 and end-1.
            int index = 0;
            int end = data.size() - 1;

            // Only inner points are tested, so a two-point list skips the loop and keeps both
            // ends.
            for(int i = 1; i < end; i++)
            {
                double d = perpendicularDistance(data.get(i), data.get(0), data.get(end));
                if (d > dmax)
                {
                    index = i;
                    dmax = d;
                }
            }


            // Splitting goes on while the farthest point is more than epsilon off the chord, or
            // while the endpoints of a piece with an inner point are more than 1.0 m apart. So a
            // straight but long stretch is still broken into pieces rather than reduced to its two ends.
            if (dmax > epsilon || (index > 0 && distance(data.get(0), data.get(end)) > 1.0)) {
                // Both halves contain the split point. With 5 points split at index 2, the halves
                // are p0..p2 and p2..p4. Because 0 < index < end, each half is shorter than data,
                // so the recursion ends.
                List<WayPoint> firstLine = data.subList(0, index + 1);
                List<WayPoint> secondLine = data.subList(index, data.size());

                List<WayPoint> firstResult = applyRamerDouglasPeuckerAlgorithm(firstLine, epsilon);
                List<WayPoint> secondResult = applyRamerDouglasPeuckerAlgorithm(secondLine, epsilon);

                // Drops the last point of the first result, which is the split point, so it
                // appears only once. For example, [p0,p2] plus [p2,p4] becomes [p0,p2,p4].
                output.addAll(firstResult.subList(0, firstResult.size() - 1));
                output.addAll(secondResult);
            } else {
                // A piece that needs no split keeps only its two ends.
                output.add(data.get(0));
                output.add(data.get(end));
            }
        }

        return output;
    }

    /**
     * Registers a new status handler on every call, replacing the previous one, before the
     * transfer starts. If the file at mFilepath does not exist, the handler is still registered
     * but nothing is sent.
     */
    public void sendRouteToRufus(){

        IRufus rufusHandler = RufusRegistry.getInstance().getRufusHandle();
        this.mModuleStatusHandler = new ModuleStatusHandler();
        rufusHandler.setModuleStatusHandler(this.mModuleStatusHandler);

        File routeFile = new File(this.mFilepath);
        if (routeFile.exists()) {
            PowerManager pm = (PowerManager) RufusRegistry.getContext().getSystemService(Context.POWER_SERVICE);

            mSendFileTask = new SendFileTask(pm);
            // Attached before execution so the observer is in place when the task reports a
            // result.
            mSendFileTask.attach(new SendFileProgressObserver());

            SendFileRequest fileTransferRequest = new SendFileRequest();
            fileTransferRequest.setFileTransferType(RufusProtocol.RufusFileTransfer.FileTransferType.GPX_FILE);
            fileTransferRequest.setCryptoType(RufusProtocol.CryptoType.PLAIN);
            fileTransferRequest.setFile(routeFile);

            mSendFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileTransferRequest);
        }

    }

    /**
     * Only updateResult acts; progress and cancellation are ignored.
     */
    private class SendFileProgressObserver implements IProgressObserver {

        @Override
        public void updateProgress() {

        }

        @Override
        public void updateResult() {

            // Uses the bare generated file name rather than mFilepath, so the saved file must
            // carry that name.
            RufusRegistry.getInstance().getRufusHandle().setParameter("config.angularvelocitycontroller.waypointnavigation.routefile", "route" + mID + ".gpx");
            RufusRegistry.getInstance().getRufusHandle().setParameter("config.angularvelocitycontroller.waypointnavigation.routename", mName);
            RufusRegistry.getInstance().getSystem().getAutoPilot().setActive(true);

            // The registry context is cast to MainActivity, which throws ClassCastException for
            // any other context. The tab at index 1 is then selected.
            MainActivity mainActivity = (MainActivity)RufusRegistry.getContext();
            TabLayout tabLayout = (TabLayout) mainActivity.findViewById(R.id.tabsBar);
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            tab.select();

        }

        @Override
        public void updateCancelled() {

        }

    }

    // Handles updates from RufusDriver
    private class ModuleStatusHandler extends Handler {

        /**
         * Reads the two codes from the message bundle, where a missing key reads as 0. Only module
         * code 8 with status code 1 acts, by setting the acknowledgement on the pending send task.
         * The null check covers messages that arrive when no task was started.
         */
        @Override
        public void handleMessage(Message msg){
            Bundle b = msg.getData();
            int currentModuleCode = b.getInt("currentModuleCode");
            int currentStatusCode = b.getInt("currentStatusCode");

            Log.d(TAG, "ModuleStatusHandler: " + currentModuleCode + " " + currentStatusCode);
            switch (currentModuleCode){
                case 8:
                    switch(currentStatusCode){
                        case 1:
                            if (null != mSendFileTask) {
                                mSendFileTask.setACK(true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Easting and northing are in metres, and zone is the UTM zone number used for the projection.
     */
    private class UTMPoint{

        public double easting;
        public double northing;
        public int zone;

        UTMPoint(double east, double north, int zoneNumber){
            this.easting = east;
            this.northing = north;
            this.zone = zoneNumber;
        }
    }

    private UTMPoint latLonToUtm(double latitude, double longitude){
        double sa = 6378137;         // WGS84 semi major axis

        double e2 = 0.00669438;      // WGS84 eccentricity squared
        double dtor = Math.PI/180;
        // Standard UTM scale factor on the central meridian.
        double k0 = 0.9996;

        // Wraps longitude into the range [-180, 180). For 190, the value is 180 + 190 - 1*360 -
        // 180 = -170.
        double longTemp = 180 + longitude - ((int)((180 + longitude)/360))*360 - 180;

        double latRad = latitude * dtor;
        double lonRad = longitude * dtor;

        // Six-degree zones counted from 180 W. Longitude 13.4 gives (int)(193.4 / 6) + 1 = 33.
        int zone = (int) ((180 + longTemp)/6.0) + 1;

        // UTM exception that widens zone 32 between 56 and 64 degrees north for longitudes 3 to
        // 12.
        if(latitude >= 56.0 && latitude < 64.0 && longTemp >= 3.0 && longTemp < 12.0){
            zone = 32;
        }

        // UTM exceptions between 72 and 84 degrees north, where only zones 31, 33, 35 and 37 are
        // used from 0 to 42 degrees east.
        if(latitude >= 72.0 && latitude < 84.0) {
            if(longTemp >= 0.0  && longTemp <  9.0){
                zone = 31;
            } else if ( longTemp >= 9.0  && longTemp < 21.0){
                zone = 33;
            } else if (longTemp >= 21.0 && longTemp < 33.0 ){
                zone = 35;
            } else if (longTemp >= 33.0 && longTemp < 42.0 ){
                zone = 37;
            }
        }

        // Central meridian of the zone in radians. For zone 33 it is (32*6 - 180 + 3) = 15
        // degrees.
        double lon0 = ((zone - 1) * 6 - 180 + 3)*dtor;

        double ep2 = e2/(1 - e2);
        double N=sa/Math.sqrt(1-e2*Math.sin(latRad)*Math.sin(latRad));
        double T=Math.tan(latRad)*Math.tan(latRad);
        double C=ep2*Math.cos(latRad)*Math.cos(latRad);
        double A=Math.cos(latRad)*(lonRad-lon0);

        // Meridian arc length from the equator to the latitude, as a series in e2.
        double M = sa*(
                (1-e2/4.0-3.0*e2*e2/64.0-5.0*e2*e2*e2/256.0)*latRad
                        -(3.0*e2/8.0+3.0*e2*e2/32+45.0*e2*e2*e2/1024.0)*Math.sin(2.0*latRad)
                        + (15.0*e2*e2/256.0+45.0*e2*e2*e2/1024.0)*Math.sin(4.0*latRad)
                        - (35.0*e2*e2*e2/3072.0)*Math.sin(6.0*latRad)
        );

        // Adds a false easting of 500000 m so eastings stay positive on both sides of the central
        // meridian.
        double x=k0*N*(
                A+(1-T+C)*A*A*A/6
                        +(5-18*T+T*T+72*C-58*ep2)*A*A*A*A*A/120.0
        )+500000;

        double y1=k0*(M+N*Math.tan(latRad)*(A*A/2+(5-T+9*C+4*C*C)*A*A*A*A/24.0
                +(61-58*T+T*T+600*C-330*ep2)*A*A*A*A*A*A/720.0));

        // Adds the southern hemisphere false northing of 10000000 m so northings stay positive.
        if(latitude < 0){
            y1+=10000000;
        }

        return new UTMPoint(x, y1, zone);
    }

}
