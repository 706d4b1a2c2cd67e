/*
 * Tests that an object graph survives writing to XML and reading back with a type mapping. A Graph
 * holds text with XML special characters, an array, a list of Item with one subclass instance, a
 * single Item property pointing at that same instance, and a property whose getter is marked
 * @XMLIgnore. The test writes the Graph to bytes, parses them into a DOM Element and passes that
 * Element to deserialize with the mapping. It then checks that the values come back, that
 * subclasses are kept and that the ignored value is absent.
 */
package eu.fenvatia.serialization.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLSerializerTest {

	public enum Kind { Plain, Special }

	public static class Item {
		private String name;
		/**
		 * Defaults to Plain, so only the special item sets a kind of its own.
		 */
		private Kind kind = Kind.Plain;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Kind getKind() { return kind; }
		public void setKind(Kind kind) { this.kind = kind; }
	}

	public static class SpecialItem extends Item {
		private int level;
		/**
		 * Set below with a millisecond part of 123, so the round trip must keep millisecond
		 * precision.
		 */
		private Date due;
		public int getLevel() { return level; }
		public void setLevel(int level) { this.level = level; }
		public Date getDue() { return due; }
		public void setDue(Date due) { this.due = due; }
	}

	public static class Graph {
		private String title;
		private String secret;
		private Item main;
		private String[] tags;
		/**
		 * Final and without a setter, yet the test expects two entries back in this list.
		 */
		private final List<Item> items = new ArrayList<Item>();
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		/**
		 * Ignored on the getter, and the check covers both the written text and the read-back
		 * object.
		 */
		@XMLIgnore
		public String getSecret() { return secret; }
		public void setSecret(String secret) { this.secret = secret; }
		public Item getMain() { return main; }
		public void setMain(Item main) { this.main = main; }
		public String[] getTags() { return tags; }
		public void setTags(String[] tags) { this.tags = tags; }
		public List<Item> getItems() { return items; }
	}

	/**
	 * A graph goes out as XML and comes back through the Element overload with a type mapping:
	 * list items and a single property keep their subclass, the ignored property stays out.
	 */
	@Test
	public void roundTripKeepsSubclassesAndSkipsIgnored() throws Exception {
		Graph g = new Graph();
		// Leading and trailing spaces and the characters &, < and > must all come back exactly as
		// they are.
		g.setTitle(" A & <B> ");
		g.setSecret("hidden");
		g.setTags(new String[] { "x", "y" });
		Item plain = new Item();
		plain.setName("plain");
		SpecialItem special = new SpecialItem();
		special.setName("special");
		special.setKind(Kind.Special);
		special.setLevel(3);
		special.setDue(new Date(1700000000123L));
		g.getItems().add(plain);
		g.getItems().add(special);
		// Same object as the second list entry, so both places are checked as SpecialItem.
		g.setMain(special);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLSerializer.serialize(g, bos);
		assertFalse(bos.toString("UTF-8").contains("hidden"));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bos.toByteArray())).getDocumentElement();
		XMLTypeMappingList tml = new XMLTypeMappingList();
		// Registers the subclass by name so the deserializer can rebuild a SpecialItem where the
		// declared type is Item.
		tml.addMapping("SpecialItem", SpecialItem.class);
		Graph back = (Graph) XMLSerializer.deserialize(root, Graph.class, tml);

		assertEquals(" A & <B> ", back.getTitle());
		assertNull(back.getSecret());
		assertArrayEquals(new String[] { "x", "y" }, back.getTags());
		assertEquals(2, back.getItems().size());
		assertEquals("plain", back.getItems().get(0).getName());
		// Checks the exact class, so a plain item must not come back as the subclass.
		assertEquals(Item.class, back.getItems().get(0).getClass());
		for (Item it : new Item[] { back.getItems().get(1), back.getMain() }) {
			assertTrue(it instanceof SpecialItem);
			assertEquals("special", it.getName());
			assertEquals(Kind.Special, it.getKind());
			assertEquals(3, ((SpecialItem) it).getLevel());
			assertEquals(new Date(1700000000123L), ((SpecialItem) it).getDue());
		}
	}
}
