/*
 * Collects, as strings in node order, the sub-template ids of a diagram's sub workflow nodes, and
 * reports whether there are any.
 */
package eu.fenvatia.elo.easyapi.utils;

import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFNode;

import java.util.ArrayList;

public class WorkflowUtils
{
	public static boolean hasSubWorkflows(WFDiagram diag) {
		
		if (getSubWorkflowTemplateIds(diag).size() > 0) { 
			return true;
		}
		
		return false;
	}
	
	public static ArrayList<String> getSubWorkflowTemplateIds(WFDiagram diag) {
		
		ArrayList<String> ret = new ArrayList<String>();
		
		for (WFNode n : diag.getNodes()) {
			// node type 9 is a sub workflow node
			if (n.getType() == 9) {
				Integer templId = n.getSubTemplateId();
				
				// templId is unboxed here, so a matching node without a sub-template id throws
				// NullPointerException.
				ret.add(Integer.toString(templId));
			}
		}
		
		return ret;
	}	
	
}
