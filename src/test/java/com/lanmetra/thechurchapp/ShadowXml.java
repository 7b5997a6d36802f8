/*
 * Runs Xml.parse on the JDK's SAX parser with namespaces on, feeding the caller's ContentHandler
 * directly. The String form wraps the text in a StringReader and hands it to the Reader form.
 */
package com.lanmetra.thechurchapp;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part of {@link Xml#parse}: Android's SAX parser (Expat) is native and Robolectric has no
 * native Expat, so the JDK's namespace-aware SAX parser reads the document instead, as Expat does.
 * Registered for every test in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            parse(new StringReader(xml), contentHandler);
        } catch (IOException e) {
            // The input comes from an in-memory string, so an IOException is rethrown as an
            // AssertionError rather than declared.
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            // A new factory and parser for each call, so no parser state carries from one document
            // to the next.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(in));
        } catch (ParserConfigurationException e) {
            // Wrapped as SAXException so callers see only the exceptions Xml.parse itself
            // declares.
            throw new SAXException(e);
        }
    }
}
