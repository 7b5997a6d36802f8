/*
 * Converts an XML document into FieldItems, one per field element found at any depth. Child
 * elements fill the title, subtitle, handler name, uri and parameters. A document that fails to
 * parse is logged and gives an empty list.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.StringUtils;
import com.lanmetra.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FieldItemsParser {
	
	private static final String TAG = "FieldItemsParser";
	private static final String FIELD = "field";
	private static final String LABEL = "label";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String HANDLER = "handler";
	private static final String LINK = "link";
	private static final String PARAMS = "params";
	private static final String PARAM = "param";
	private static final String OTHER_FIELDS = "otherfields";
	
	public static List<FieldItem> parse(String xml) {
		
		List<FieldItem> list = new ArrayList<FieldItem>();
		Document doc = null;
		
		try
		{
			doc = XmlUtils.parseDocument(xml);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
			return list;
		}
		
		NodeList fieldNodes = doc.getElementsByTagName(FIELD);
		for (int i=0; i<fieldNodes.getLength(); i++) {
			
			Node fieldNode = fieldNodes.item(i);
			NodeList children = fieldNode.getChildNodes();
			
			FieldItem fieldItem = new FieldItem();
			
			for (int j=0; j<children.getLength(); j++) {
				
				Node child = children.item(j);
				String nodeName = child.getNodeName();
				
				// Name and label both set the title, so whichever appears later in the field wins.
				if (NAME.equals(nodeName) || LABEL.equals(nodeName))
					fieldItem.title = StringUtils.cleanText(TAG, child.getTextContent());
				else if (VALUE.equals(nodeName))
					fieldItem.subtitle = StringUtils.cleanText(TAG, child.getTextContent());
				else if (HANDLER.equals(nodeName)) 
					fieldItem.handlerName = StringUtils.cleanText(TAG, child.getTextContent());
				else if (LINK.equals(nodeName))
					fieldItem.uri = StringUtils.parseUri(TAG, child.getTextContent());
				else if (PARAM.equals(nodeName))
				{
					// A single param element is stored under the fixed key "param", so a repeated
					// one overwrites the earlier value.
					String childContent = child.getTextContent();
					if (StringUtils.isNotEmpty(childContent))
						fieldItem.params.put("param", childContent);
				}
				else if (PARAMS.equals(nodeName)) {
					// Each child of params becomes a parameter keyed by its node name; children
					// with empty text are skipped.
					NodeList myChildren = child.getChildNodes();
					Node myChild;
					String childContent;
					
					for (int k = 0; k < myChildren.getLength(); k++)
					{
						myChild = myChildren.item(k);
						childContent = myChild.getTextContent();
						if (StringUtils.isNotEmpty(childContent))
							fieldItem.putParam(myChild.getNodeName(), childContent);
					}
					
					
				}
			}
			// Fields with neither a title nor a subtitle are dropped.
			if (fieldItem.title != null || fieldItem.subtitle != null) {
				list.add(fieldItem);
			}
		}
		
		return list;
	}

}
