package com.cyreza.base;

import android.util.Log;

import com.selriro.thesharefaithapp.base.SFApplication;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that keeps its parse state and results in instance fields, so one instance should
 * run one parse at a time. Each public getter resets the fields it uses before parsing.
 */
public class AiXT extends DefaultHandler {

	
	public static String mTag = "AiXT";
	
	
	public AiDb mDb = SFApplication.getInstance().getDb();
	public StringBuffer mBuffer = null;
	public boolean mBuffering = false;
	public String mCurrentNode;
	public ArrayList<String> mFindNodes;
	public ArrayList<String> mInnerNodes;
	public HashMap<String, String> mContent;
	public ArrayList<HashMap<String, String>> mArrayContent;
	
	public boolean mFillingContainer;
	public String mContainerNode;
	
	public String mGetting;
	
	public static String xmlHeader = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root><request>";
	public static String xmlFooter = "</request></root>";
	

	public HashMap<String, String> getValuesForNodes(String[] pNodes, String pSrc) {
		// We have passed in an xml string and an array of nodes to find.
		// Make sure that our mContent object is clear.
		mContent = new HashMap<String, String>();
		mGetting = "value";
		// Transform pNodes into ArrayList.
    	mFindNodes = new ArrayList<String>(Arrays.asList(pNodes));

    	// Parse the source string.
	    try {
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	// The handler matches local names, which a parser gives only when namespace aware.
	    	spf.setNamespaceAware(true);
	    	SAXParser sp = spf.newSAXParser();
	    	XMLReader xr = sp.getXMLReader();
	    	// Do not resolve external entities.
	    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	xr.setContentHandler(this);
	    	xr.parse(new InputSource(new StringReader(pSrc)));
	    } catch (Exception ex) {
	    	// Return empty hash if parsing fails.
	    	mContent = new HashMap<String, String>();
	    	Log.d(mTag, "XML parsing exception in getValuesForNodes(): " + ex.getMessage());
	    }
	    
		// The last occurrence of a node wins. On a parse failure, partial values are discarded and
		// an empty map is returned.
		return mContent;
	}
	
	
	public ArrayList<HashMap<String, String>> getArrayForNodes(String pContainer, String[] pNodes, String pSrc) {
		// Create a place to put the list of NAME-VALUE Hashes.
		// Make sure that our mContent hash is cleared.
		mContent = new HashMap<String, String>();
		// Create the arraylist.
		mArrayContent = new ArrayList<HashMap<String, String>>();
		mGetting = "array";
		// Transform pNodes into ArrayList.
    	mFindNodes = new ArrayList<String>(Arrays.asList(pNodes));
    	// Set up the strings we'll use to track parsing progress.
    	mContainerNode = pContainer;
    	// Searched nodes outside any container are dropped in array mode.
    	mFillingContainer = false;
    	
    	// Parse the source string.
	    try {
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	// The handler matches local names, which a parser gives only when namespace aware.
	    	spf.setNamespaceAware(true);
	    	SAXParser sp = spf.newSAXParser();
	    	XMLReader xr = sp.getXMLReader();
	    	// Do not resolve external entities.
	    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	xr.setContentHandler(this);
	    	xr.parse(new InputSource(new StringReader(pSrc)));
	    } catch (Exception ex) {
	    	// Return empty hash and arraylist if parsing fails.
	    	mContent = new HashMap<String, String>();
	    	mArrayContent = new ArrayList<HashMap<String, String>>();
	    	Log.d(mTag, "XML parsing exception in getArrayForNodes(): " + ex.getMessage());
	    }
	    
	    return mArrayContent;
	    
	}
	
	
	public static String stripTextOutsideOfNode(String pNode, String pText) {
    	// Greedy match that spans from the first opening tag to the last closing tag. pNode is not
    	// quoted, so regex characters in it change the pattern, and so do whitespace and '#' under
    	// COMMENTS. With no match, pText comes back unchanged.
    	Pattern p = Pattern.compile("<" + pNode + ">(.*)</" + pNode + ">",Pattern.DOTALL | Pattern.COMMENTS);
    	Matcher m = p.matcher(pText);
    	if (m.find()) {
    		MatchResult mr = m.toMatchResult();
    		return mr.group(1);
	    } else {
	    	return pText;
	    }
    }
	
	public static ArrayList<String> stringArrayBetweenNode(String pNode, String pText){
        // Take an input string of the form <postTag>tag1</postTag><postTag>tag2</postTag>...
        // and turn it into a list of the values between each pair of pNode tags.
        ArrayList<String> result = new ArrayList<String>();
        
        // Reluctant match that pairs each opening tag with the next closing one. No match gives an
        // empty list.
        Pattern p = Pattern.compile("<" + pNode + ">(.*?)</" + pNode + ">",Pattern.DOTALL | Pattern.COMMENTS);
        Matcher m = p.matcher(pText);
        while (m.find()) {
            //Check all occurrences
            result.add(m.group(1));
        }
        return result;
    }

	
	public void startDocument() throws SAXException {
	      // Clear mBuffer.
	      mBuffer = new StringBuffer("");
	      mBuffering = false;
	      mCurrentNode = "";
	}
	
	
	public void endDocument() throws SAXException {
	      // Clear mBuffer.
	      mBuffer = new StringBuffer("");
	      mBuffering = false;
	      mCurrentNode = "";
	}
	
	
	public void startElement(String pUri, String pLocalName, String pQualifiedName, Attributes pAttributes) 
	throws SAXException {
		// A container whose name is also in mFindNodes is treated only as a container and is never
		// buffered.
		if (mGetting.equals("array") && pLocalName.equals(mContainerNode)) {
			// Mark that we're filling the container.
			mFillingContainer = true;
		} else if (mFindNodes.contains(pLocalName)) {
	        // Reset mBuffer.
	        mBuffer = new StringBuffer("");
	        mBuffering = true;
	        mCurrentNode = pLocalName;
		}
	}
	
	
	/**
	 * SAX may split one text run across several calls, so the text is appended.
	 */
	public void characters(char pCh[], int pStart, int pLength) {
		// Quick check to waste less time.
	    if (mBuffering) {
	        mBuffer.append(pCh, pStart, pLength);
	    }
	}
	
	
	public void endElement(String pUri, String pLocalName, String pQualifiedName) 
	throws SAXException {
		// One map is made per closing container, keyed by every searched name. Names absent inside
		// that container map to null. A nested container of the same name ends the fill early.
		if (mGetting.equals("array") && pLocalName.equals(mContainerNode)) {
			// Set up a hash to collect the values for the container nodes we've just parsed.
			HashMap<String, String> tmpHash = new HashMap<String, String>();
			// We've hit the end of the array container.
			// Copy the value of every searched node into the local hash.
			for (int z = 0; z < mFindNodes.size(); z++) {
				String curNode = mFindNodes.get(z);
				tmpHash.put(curNode, mContent.get(curNode));
			}
			// Reset the container marker
	    	mFillingContainer = false;
			// Put the local copy into the ArrayList.
			mArrayContent.add(tmpHash);
			// Clear the hashmap containing the name-value parses.
			mContent.clear();
		}
		// Stores a value only when the closing element is the one being buffered. Any child
		// element's end clears mCurrentNode, so a searched node that contains child elements is
		// never stored. A repeated node overwrites its earlier value.
		if (pLocalName.equals(mCurrentNode) && (mGetting.equals("value") || mFillingContainer)) {
	      mContent.put(mCurrentNode, mBuffer.toString());
		}
	    mBuffer = new StringBuffer("");
	    mBuffering = false;
	    mCurrentNode = "";
	}
	
	
}
