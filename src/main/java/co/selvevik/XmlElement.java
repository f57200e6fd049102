/*
 * Wraps a W3C DOM element as a null object. Every factory and navigation method returns the shared
 * nullElement instead of null when parsing fails or nothing matches, so calls can be chained and
 * checked once with exists(). All parsing goes through one static DocumentBuilder made in the
 * static initializer. If it could not be made, the three parse factories return nullElement. The
 * filters named, withAttribute and notWithAttribute return either this or nullElement, so a chain
 * such as getFirstChild(null).named("x").withAttribute("id") ends in nullElement at the first
 * failed step.
 */
package co.selvevik;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class XmlElement {
	private Element element;

	/**
	 * Shared wrapper around a null element; on it, navigation and filter methods return
	 * nullElement and string accessors return null.
	 */
	public static XmlElement nullElement;

	public static XmlElement fromElement(Element element) {
		return (element!= null) ? new XmlElement(element) : nullElement;
	}

	/**
	 * Returns nullElement when the builder is missing, the file is null or not a regular file, or
	 * parsing throws.
	 */
	public static XmlElement fromFile(File file) {
		if(reader==null) return nullElement;
		if(file==null) return nullElement;
		if(!file.isFile()) return nullElement;
		try { return new XmlElement(reader.parse(file).getDocumentElement()); }
		catch(Exception e) { return nullElement; }
	}

	public static XmlElement fromStream(InputStream stream) {
		if(reader==null) return nullElement;
		if(stream==null) return nullElement;
		try { return new XmlElement(reader.parse(stream).getDocumentElement()); }
		catch(Exception e){ return nullElement; }
	}

	public static XmlElement fromString(String source) {
		if(reader==null) return nullElement;
		if(source==null) return nullElement;
		try {
			byte[] sourceArray = source.getBytes("UTF-8");
			ByteArrayInputStream stream = new ByteArrayInputStream(sourceArray);
			InputSource input = new InputSource(stream);
			return new XmlElement( reader.parse(input).getDocumentElement());
		}
		catch(Exception e){ return nullElement; }
	}

	private XmlElement(Element element) { this.element = element; }
	
	/** Check if the underlying W3C Element exists (not null). */
	public boolean exists() { return (element!=null); }
	
	/**
		Compares the XmlElement with the underlying Elements referenced
		and check if they refer to the same node structure (not reference equality).
	*/
	public boolean equals(XmlElement other) {
		// Two null wrappers are equal, and a null wrapper never equals a non-null one; isEqualNode
		// compares names, attributes and children, so two separate parses of the same text compare
		// equal.
		if(element==null) return (other.element==null);
		if(other.element==null) return false;
		return element.isEqualNode(other.element);
	}
	
	/**
	* Gets the parent element.
	* 
	* @return the parent element.
	*/
	public XmlElement getParent()
	{
		if(element != null) {
		  Node parent = element.getParentNode();
		  // Only element parents count; the root element's parent is the Document node, so for the
		  // root this returns nullElement.
		  if(parent != null && parent.getNodeType() == Node.ELEMENT_NODE)
		    return new XmlElement((Element) parent);
		}
		return nullElement;
	}

	/**
		Gets the unqualified element local name.
		For "ELEM123" it would return "ELEM123".
		For a qualified name like "kg:ELEM123" it would return "ELEM123".
	*/
	public String localName() {
		if(element==null) return null;
		String name = element.getLocalName();
		// getLocalName is null for nodes built by a parser that is not namespace aware, as this
		// factory is left, and the full tag name is then returned.
		if(name!=null) return name;
		return element.getTagName();
	}

	/**
	 * Starts at node itself and skips text, comment and other non-element nodes; a non-null filter
	 * must equal the tag name exactly. Example: for children text, <a/>, <b/> and filter "b", the
	 * text node and <a/> are skipped and <b/> is returned.
	 */
	private static XmlElement getNextSibling(Node node, String localName) {
		while(node!=null) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)node;
				if(localName == null)
					return new XmlElement(e);
				if(e.getTagName().equals(localName)) return new XmlElement(e);
			}
			node = node.getNextSibling();
		}
		return nullElement;
	}
	
	public XmlElement getFirstChild(String filter)
	{
		if(element == null)
			return nullElement;
		return getNextSibling( element.getFirstChild(), filter );
	}

	public XmlElement getNextSibling(String filter) {
		if(element == null) return nullElement;
		return getNextSibling( element.getNextSibling(), filter );
	}

	public XmlElement getNextTwin() {
		if(element==null) return nullElement;
		// Passing this element's own tag name makes repeated calls visit each later sibling with
		// that name in turn.
		return getNextSibling( element.getNextSibling(), element.getTagName() );
	}

	public String getAttribute(String qname) {
		if(element==null) return null;
		// getAttributeNode tells a missing attribute (null) apart from one whose value is empty.
		Attr attr = element.getAttributeNode(qname);
		return( (attr!=null)? attr.getValue() : null );
	}

	public XmlElement named(String qname) {
		if(element==null) return nullElement;
		return element.getTagName().equals(qname) ? this : nullElement;
	}

	public XmlElement withAttribute(String qname, String value, boolean ignoreCase) {
		if(element == null) return nullElement;
		Attr attr = element.getAttributeNode(qname);
		if(attr == null) return nullElement;
		if(value == null) return this;
		if( ignoreCase? !value.equalsIgnoreCase(attr.getValue()) : !value.equals(attr.getValue()) ) return nullElement;
		return this;
	}
	public XmlElement withAttribute(String qname, String value) {
		return withAttribute(qname, value, false);
	}
	public XmlElement withAttribute(String qname) {
		return withAttribute(qname, null, false);
	}

	public XmlElement notWithAttribute(String qname, String value, boolean ignoreCase) {
		if(element == null) return nullElement;
		Attr attr = element.getAttributeNode(qname);
		// A missing attribute passes; a present one fails when value is null, or when its value
		// matches value.
		if(attr == null) return this;
		if(value == null) return nullElement;
		if( ignoreCase? value.equalsIgnoreCase(attr.getValue()) : value.equals(attr.getValue()) ) return nullElement;
		return this;
	}
	public XmlElement notWithAttribute(String qname, String value) {
		return notWithAttribute(qname, value, false);
	}
	public XmlElement notWithAttribute(String qname) {
		return notWithAttribute(qname, null, false);
	}
	
	private static DocumentBuilder reader;

	static {
		// External general and parameter entities are turned off where the parser accepts those
		// features; a failure here leaves reader null and is sent to Crashlytics.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception e) {  }	// not every parser supports these features
			reader = factory.newDocumentBuilder();
		}
		catch(Exception e) { Crashlytics.logException(e); }
		// Set last and outside the try, so it exists even when builder creation failed.
		nullElement = new XmlElement(null);
	}
}
