/*
 * Turns a camera's XML file listing into FileNode objects and appends them to the caller's list;
 * parseDirectoryModel checks the root element, then reads each file entry's child texts through
 * text.
 */
package com.mibetro.dashcam.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.List;

/**
 * Reads the file list a text-family camera returns:
 * &lt;DCIM&gt;&lt;file&gt;&lt;name/&gt;&lt;format/&gt;&lt;size/&gt;&lt;time/&gt;&lt;/file&gt;...&lt;/DCIM&gt;.
 * A name without a leading "/" lies in "/SD/&lt;directory&gt;/".
 */
public class FileBrowserModel {

    public static class ModelException extends Exception {
        public ModelException(String message) {
            super(message);
        }
    }

    /**
     * Adds the listed files to out and returns how many the page held.
     */
    public static int parseDirectoryModel(Document document, String directory, List<FileNode> out) throws ModelException {
        Element root = document.getDocumentElement();
        if (root == null || !"DCIM".equals(root.getNodeName())) {
            throw new ModelException("no DCIM element");
        }
        NodeList files = root.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            FileNode node = new FileNode();
            String name = text(file, "name");
            // A missing name aborts the parse, but nodes already added for earlier files stay in
            // out.
            if (name == null) {
                throw new ModelException("file without name");
            }
            // For example, name "a.mp4" with directory "Movie" becomes "/SD/Movie/a.mp4", while
            // "/x/a.mp4" is kept unchanged.
            node.mName = name.startsWith("/") ? name : "/SD/" + directory + "/" + name;
            String format = text(file, "format");
            try {
                // Lowercased before matching a FileNode.Format constant, and a missing or
                // unmatched format falls back to all instead of failing.
                node.mFormat = format == null ? FileNode.Format.all : FileNode.Format.valueOf(format.toLowerCase());
            } catch (IllegalArgumentException e) {
                node.mFormat = FileNode.Format.all;
            }
            String size = text(file, "size");
            try {
                // Trimmed, so " 1024 " parses to 1024; a missing size gives 0, while non-numeric
                // text aborts the parse.
                node.mSize = size == null ? 0 : Long.parseLong(size.trim());
            } catch (NumberFormatException e) {
                throw new ModelException("bad size " + size);
            }
            node.mTime = text(file, "time");
            out.add(node);
        }
        // Equals the number of nodes this call added, because each pass either adds one node or
        // throws.
        return files.getLength();
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return null;
        }
        Node node = list.item(0);
        // Returns the untrimmed text of the first matching descendant, since getElementsByTagName
        // searches all depths and not only direct children.
        return node.getTextContent();
    }
}
