/*
 * Turns an ELO document mask into a Form tree and keeps that Form as the builder's one piece of
 * state. setSource(DocMask) places each mask line as a field element under a Tab element. Tab
 * captions come from the mask text, and isNextTab on a line starts a new tab. The field type,
 * precision and bounds come from the line's type code. setSource(Form) replaces the held Form
 * directly, and getSource returns whichever was set last.
 */
package eu.fenvatia.elo.easyapi.xaml;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;

import eu.fenvatia.elo.easyapi.forms.ElementType;
import eu.fenvatia.elo.easyapi.forms.Form;
import eu.fenvatia.elo.easyapi.forms.FormElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class XamlBuilder {
    private Form mainForm = null;
    private String stylesheetName = null;

    public XamlBuilder() {
    }

    public void buildXaml(File outputFile) throws Exception {
        FileOutputStream fos = new FileOutputStream(outputFile);
        buildXaml(fos);
    }

    public void buildXaml(OutputStream os) throws Exception {

    }

    public void setSource(DocMask dm) {
        Form form = new Form();
        String[] tabNames = new String[] {};
        int tabIndex = 0;

        form.setName(dm.getName());
        form.setCaption(dm.getName());
        form.setGuid(dm.getGuid());

        // The mask text is split on '|' into tab captions, so "Main|Extra" gives two names; with
        // null or empty text the array stays empty.
        if(dm.getText() != null && dm.getText().length() > 0)
            tabNames = dm.getText().split("\\|");

        FormElement currentTabPage = new FormElement();
        currentTabPage.setType(ElementType.Tab);
        // The first tab takes the first name, or "Basis" when no names exist.
        if(tabIndex < tabNames.length)
            currentTabPage.setCaption(tabNames[tabIndex]);
        else
            currentTabPage.setCaption("Basis");

        for(DocMaskLine dml : dm.getLines()) {

            // The tab is attached only when a line arrives for it, so a mask with no lines yields
            // a form with no children. The contains check stops the same tab object being added
            // again for each later line.
            if(!form.getChildren().contains(currentTabPage)) {
                form.getChildren().add(currentTabPage);
            }

            FormElement child = new FormElement();
            child.setId(dml.getId());
            child.setCaption(dml.getName());
            child.setName(dml.getKey());
            child.setType(ElementType.Text);
            // Bounds are copied into locals so number fields can be scaled before they are stored.
            int min = dml.getMin(), max = dml.getMax();

            if(3004 == dml.getType() || 3001 == dml.getType()) {
                // DateField, render as date selector
                child.setType(ElementType.Date);
            } else if(dml.getType() == 3002) {
                child.setType(ElementType.Number);
            } else if(dml.getType() == 3008) {
                // Long field
                child.setType(ElementType.Number);
                child.setPrecision(0);
            } else if(dml.getType() == 3010) {
                // Decimal
                child.setType(ElementType.Number);
                child.setPrecision(2);
            } else if(dml.getType() == 3011) {
                // Decimal
                child.setType(ElementType.Number);
                child.setPrecision(4);
            } else if(dml.getType() == 3012) {
                // Decimal
                child.setType(ElementType.Number);
                child.setPrecision(6);
            }

            // Number fields store their bounds times ten, e.g. min 2 and max 5 become 20 and 50.
            if(child.getType() == ElementType.Number) {
                min = min * 10;
                max = max * 10;
            } else if(child.getType() == ElementType.Text && dml.isOnlyBuzzwords()) {
                child.setOnlyList(true);
                child.setType(ElementType.List);
            }

            child.setMin(min);
            child.setMax(max);
            currentTabPage.getChildren().add(child);

            // The line that carries the flag stays on the current tab, and only later lines go to
            // the new one. With names "A|B", the third tab is captioned "Index 2".
            if(dml.isNextTab()) {
                currentTabPage = new FormElement();
                currentTabPage.setType(ElementType.Tab);
                tabIndex++;
                if(tabIndex < tabNames.length)
                    currentTabPage.setCaption(tabNames[tabIndex]);
                else
                    currentTabPage.setCaption("Index " + tabIndex);
            }
        }

        mainForm = form;
    }

    public Form getSource() {
        return mainForm;
    }

    public void setSource(Form form) {
        mainForm = form;
    }

}
