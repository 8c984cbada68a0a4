/*
 * Answers power-saver questions from three XML lists. isWakelockAllowed and getAudioMixWhiteList
 * each parse a file from getDataDir() when it exists, and otherwise parse the raw resource of the
 * same base name in the Context's package. getSuspiciousAppCriteria reads only the file and has no
 * resource fallback. Each call builds a fresh DOM parser and parses again, so nothing is cached
 * and a replaced file is seen on the next call. All three methods catch every exception, log it
 * and return a fallback value rather than throwing.
 */
package com.teltario.powersaver.powerconsumption;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads power-saver settings from XML, where a file in getDataDir() wins over the
 * copy bundled as a raw resource.
 */
public class PowerSaverXmlUpdater {
	/**
	 * Used only by the two methods with a resource fallback, to reach Resources and the package
	 * name.
	 */
	Context mContext;

	/**
	 * The folder of the downloaded lists: /data/system/powersaver/ unless the system property
	 * debug.powersaver.data_dir names another, for a run that cannot write there.
	 */
	public static String getDataDir() {
		return SystemProperties.get("debug.powersaver.data_dir", "/data/system/powersaver/");
	}

	public PowerSaverXmlUpdater(Context context) {
		mContext = context;

	}
	
	/**
	 * Finds the first item whose name text equals uid exactly. It returns true when one of that
	 * item's wname entries equals wakelockName or is the word all. Later items with the same name
	 * are never looked at. Example: an item named 1000 that lists wname all allows any wakelock
	 * for uid "1000". No matching item, an empty list, or a failure before a match gives false.
	 */
	public boolean isWakelockAllowed(String uid, String wakelockName){
		boolean result = false;
		
        try {
        	File powerWakelockXml = new File(getDataDir(), "power_saving_wakelock_app_white_list.xml");
    		InputStream instream = null;
    		FileInputStream fis = null;
    		
        	Document doc;
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    		// exists() is asked again when the stream is closed, so both checks must agree on
    		// which of the two streams was opened.
    		if(powerWakelockXml.exists()) {
    			fis = new FileInputStream(powerWakelockXml);    
        		doc = docBuilder.parse (fis);
        		Log.d("PowerSaverXmlUpdater", "read in file(2)");
    		} else {
    			Resources res = mContext.getResources();
    			instream = res.openRawResource( res.getIdentifier("raw/power_saving_wakelock_app_white_list", "raw", mContext.getPackageName()));
        		doc = docBuilder.parse (instream);
        		Log.d("PowerSaverXmlUpdater", "read in resource(2)");
    		}
    		
        	// normalize merges adjacent text nodes, so item(0) of a name or wname holds its whole
        	// text rather than a fragment.
        	doc.getDocumentElement().normalize();
            NodeList nodeLst = doc.getElementsByTagName("item");
            for (int s = 0; s < nodeLst.getLength(); s++) {
                Element item = (Element)nodeLst.item(s);
                Element nameElement = (Element)item.getElementsByTagName("name").item(0);
                // Only the first child text is read. An item with no name element or an empty name
                // throws here, and the catch turns that into the current result.
                String name = nameElement.getChildNodes().item(0).getNodeValue();
                
                if(uid.equals(name)) {
                	// Only the first wakelock element of the matched item is searched, and wname
                	// values are compared case-sensitively.
                	Element wakelockElement = (Element)item.getElementsByTagName("wakelock").item(0);
                	NodeList wnameNodeList = wakelockElement.getElementsByTagName("wname");
                	for(int i = 0 ; i < wnameNodeList.getLength() ; i++){
                		String wname = wnameNodeList.item(i).getChildNodes().item(0).getNodeValue();
                		if(wakelockName.equals(wname) || "all".equals(wname)) {
                			result = true; break;
                		}
                	}
                	// Stops after the first item with this uid, whether or not a wakelock matched.
                	break;
                }
            }

            
            if(powerWakelockXml.exists()) {
            		if(fis != null){
            			fis.close();
            		}
    		} else {
	            if(instream!=null){
            			instream.close();
        		}
    		}
            
          } 
        catch (Exception e){
        	e.printStackTrace();
        	Log.d("PowerSaverXmlUpdater", "Exception:" + e.toString());
        }
		
		
		return result;
	}
	
	
	/**
	 * Collects the name text of every item in document order, keeping duplicates. On a failure it
	 * returns the names gathered up to that point, which may be an empty list.
	 */
	public ArrayList<String> getAudioMixWhiteList(){
		ArrayList<String> audioMixWhiteList = new ArrayList<String>();
		
        try {
        	File audioMixXml = new File(getDataDir(), "power_saving_audiomix_wakelock_app_white_list.xml");
    		InputStream instream = null;
    		FileInputStream fis = null;
    		
        	Document doc;
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    		if(audioMixXml.exists()) {
    			fis = new FileInputStream(audioMixXml);    
        		doc = docBuilder.parse (fis);
        		Log.d("PowerSaverXmlUpdater", "read in file");
    		} else {
    			Resources res = mContext.getResources();
    			instream = res.openRawResource( res.getIdentifier("raw/power_saving_audiomix_wakelock_app_white_list", "raw", mContext.getPackageName()));
        		doc = docBuilder.parse (instream);
        		Log.d("PowerSaverXmlUpdater", "read in resource");
    		}
    		
        	doc.getDocumentElement().normalize();
            NodeList nodeLst = doc.getElementsByTagName("item");
            for (int t = 0; t < nodeLst.getLength(); t++) {
            	Element item = (Element)nodeLst.item(t);
                Element nameElement = (Element)item.getElementsByTagName("name").item(0);
                String name = nameElement.getChildNodes().item(0).getNodeValue();
                audioMixWhiteList.add(name);
            }
            
            if(audioMixXml.exists()) {
            		if(fis != null){
            			fis.close();
            		}
    		} else {
	            if(instream!=null){
            			instream.close();
        		}
    		}
            
          } 
        catch (Exception e){
        	e.printStackTrace();
        	Log.d("PowerSaverXmlUpdater", "Exception");
        }
		
		return audioMixWhiteList;
	}
	
	
	
	/**
	 * Returns four threshold strings exactly as written, not parsed as numbers: [0] screenOn
	 * total, [1] screenOn app, [2] screenOff total, [3] screenOff app. Each comes from the first
	 * matching element under the first appPowerConsumption. Returns null when the file is absent
	 * or when any of these elements is missing or empty.
	 */
	public String[] getSuspiciousAppCriteria(){
		String[] suspiciousAppCriteria = new String[4];
		
        try {
    		FileInputStream fis = null;

        	Document doc;
        	Element appPowerConsumptionElement;
        	
        	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    		
        	File criteriaXml = new File(getDataDir(), "power_saving_suspicious_app_detection_criteria.xml");
    		if(criteriaXml.exists()) {
    			fis = new FileInputStream(criteriaXml);    
        		doc = docBuilder.parse (fis);
        		Log.d("PowerSaverXmlUpdater", "read criteria in file");
    		} else {
    			// Unlike the two lists, the criteria have no bundled copy, so a missing file means
    			// null.
    			return null;
    		}
    		
        	doc.getDocumentElement().normalize();
        	appPowerConsumptionElement = (Element)doc.getElementsByTagName("appPowerConsumption").item(0);
        	{
        		Element screenOnElement = (Element)appPowerConsumptionElement.getElementsByTagName("screenOn").item(0);
        		suspiciousAppCriteria[0] = ((Element)screenOnElement.getElementsByTagName("total").item(0)).getChildNodes().item(0).getNodeValue();
        		suspiciousAppCriteria[1] = ((Element)screenOnElement.getElementsByTagName("app").item(0)).getChildNodes().item(0).getNodeValue();
        		
        		Element screenOffElement = (Element)appPowerConsumptionElement.getElementsByTagName("screenOff").item(0);
        		suspiciousAppCriteria[2] = ((Element)screenOffElement.getElementsByTagName("total").item(0)).getChildNodes().item(0).getNodeValue();
        		suspiciousAppCriteria[3] = ((Element)screenOffElement.getElementsByTagName("app").item(0)).getChildNodes().item(0).getNodeValue();
        	}
            
            if(criteriaXml.exists()) {
            		if(fis != null){
            			fis.close();
            		}
    		}
            
          } 
        catch (Exception e){
        	e.printStackTrace();
        	// A partly filled array is discarded, so a caller gets either all four strings or
        	// null.
        	suspiciousAppCriteria = null;
        	Log.d("PowerSaverXmlUpdater", "Exception:" + e.toString());
        }
		
        
		return suspiciousAppCriteria;
	}
	
	
}
