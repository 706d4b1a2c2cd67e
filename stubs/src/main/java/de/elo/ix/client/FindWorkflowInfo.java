/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Workflow search criteria. */
public class FindWorkflowInfo {

    private String name;
    private String templateId;
    private WFTypeZ type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public void setType(WFTypeZ type) { this.type = type; }
}
