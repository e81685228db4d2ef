/*
 * Parses one tuning file with the platform DOM parser into a name and an ordered list of notes;
 * any failure is printed and leaves whatever was read before it.
 */
package com.daltavo.lib;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One tuning read from an XML file of the Config folder:
 * {@code <tuning name="Standard"><note name="E" frequency="82.41"/>...</tuning>}, notes in string
 * order.
 */
public class TunerConfiguration {
    /**
     * Stays empty if the file cannot be parsed.
     */
    String mName = "";
    Vector<Note> mNote = new Vector<Note>();

    public TunerConfiguration(String path) {
        try {
            Element tuning = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getDocumentElement();
            mName = tuning.getAttribute("name");
            // Finds note elements at any depth below the root, in document order, which sets the
            // string order.
            NodeList notes = tuning.getElementsByTagName("note");
            for (int i = 0; i < notes.getLength(); i++) {
                Element note = (Element) notes.item(i);
                // A note lacking a frequency gives an empty attribute, which parseFloat rejects;
                // the catch below then ends the loop, keeping the earlier notes.
                mNote.add(new Note(note.getAttribute("name"),
                        Float.parseFloat(note.getAttribute("frequency"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
