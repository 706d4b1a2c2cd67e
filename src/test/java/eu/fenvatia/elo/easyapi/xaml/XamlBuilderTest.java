/*
 * Checks that XamlBuilder turns the Invoice mask, checked out with all members, into a Form. The
 * form gets one tab per entry of the mask's tab text. Each mask line is placed on a tab as a typed
 * element, and a line's next-tab flag starts the next tab.
 */
package eu.fenvatia.elo.easyapi.xaml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.LockC;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.StandInRepository;
import eu.fenvatia.elo.easyapi.forms.ElementType;
import eu.fenvatia.elo.easyapi.forms.Form;
import eu.fenvatia.elo.easyapi.forms.FormElement;

public class XamlBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void maskBecomesFormWithTabs() throws Exception {
		ELOIXWrapper w = StandInRepository.open(tmp.newFolder());
		XamlBuilder builder = new XamlBuilder();
		builder.setSource(w.getIx().ix().checkoutDocMask("Invoice", DocMaskC.mbAll, LockC.NO));
		Form form = builder.getSource();
		assertEquals("Invoice", form.getName());
		List<FormElement> tabs = form.getChildren();
		// The mask text Main|Extra yields two tabs carrying those captions.
		assertEquals(2, tabs.size());
		assertEquals("Main", tabs.get(0).getCaption());
		assertEquals("Extra", tabs.get(1).getCaption());
		// the line with the next-tab flag closes the first page
		FormElement amount = tabs.get(0).getChildren().get(1);
		assertEquals("AMOUNT", amount.getName());
		assertEquals(ElementType.Number, amount.getType());
		// For a line configured with max 12, the test expects precision 2 and a form maximum of
		// 120.
		assertEquals(2, amount.getPrecision());
		assertEquals(120, amount.getMax());
		// DOCDATE opens the second tab as a date field.
		assertEquals(ElementType.Date, tabs.get(1).getChildren().get(0).getType());
		FormElement customer = tabs.get(1).getChildren().get(1);
		// CUSTOMER is limited to its keyword list, so it becomes a List element with onlyList set.
		assertEquals(ElementType.List, customer.getType());
		assertTrue(customer.isOnlyList());
	}
}
