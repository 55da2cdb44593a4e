// Stand-in for the clubs' web service and news feeds: small XML helpers (an element builder for
// the answers, and DOM look-ups for the requests and the data file).
package it.solbetra.stub;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
	private Xml() {
	}

	/** One answer element: either text or child elements. */
	static final class El {
		final String name;
		final String text;
		final List<El> kids = new ArrayList<>();

		El(String name) {
			this(name, null);
		}

		El(String name, String text) {
			this.name = name;
			this.text = text;
		}

		/**
		 * Adds a text child. Null or "" is left out: ksoap2 reads an empty element as "anyType{}",
		 * while a missing one reads as "" through the proxy's getSoapSafe* defaults.
		 */
		El add(String name, Object value) {
			if (value != null && !value.toString().isEmpty())
				kids.add(new El(name, value.toString()));
			return this;
		}

		/** Adds an element with no text and no children (reads back as "anyType{}"). */
		El addEmpty(String name) {
			kids.add(new El(name, ""));
			return this;
		}

		El add(El child) {
			kids.add(child);
			return this;
		}

		/** Adds and returns a new child container. */
		El child(String name) {
			El c = new El(name);
			kids.add(c);
			return c;
		}

		void write(StringBuilder sb) {
			sb.append('<').append(name);
			if (text == null && kids.isEmpty() || "".equals(text)) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			if (text != null)
				sb.append(escape(text));
			for (El k : kids)
				k.write(sb);
			sb.append("</").append(name).append('>');
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The element children of a node, by local name when name is not null. */
	static List<Element> children(Node parent, String name) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && (name == null || name.equals(localName(e))))
				out.add(e);
		return out;
	}

	static Element child(Node parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Trimmed text of the named child, or "" when it is missing. */
	static String text(Node parent, String name) {
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	static String localName(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}
}
