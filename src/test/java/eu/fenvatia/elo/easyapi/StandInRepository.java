package eu.fenvatia.elo.easyapi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A repository of the ELO stand-in in a test folder, with a Gen1 mask "Invoice", a Gen2 mask
 * "Gen2" (aspect INV with the integer field NUMBER) and a group "Clerks" (id 10).
 */
public class StandInRepository {

	/**
	 * Single quotes become double quotes before writing, so no value here may contain an
	 * apostrophe. L3 and L4 in the index refer to DOCDATE and CUSTOMER by line position. The
	 * nextTab on AMOUNT splits 'Main|Extra' into two pages. Administrator (id 0) is in Clerks (id
	 * 10).
	 */
	private static final String CONFIG = "{ 'licenseeName': 'Test Licensee\\nline 2', 'pluginBuildVersion': '7.1',"
			+ " 'masks': ["
			+ "  { 'id': 0, 'guid': '(E10E1000-E100-E100-E100-E10E10E10E30)', 'name': 'Freie Eingabe', 'lines': [] },"
			+ "  { 'id': 1, 'guid': '(11111111-1111-1111-1111-111111111111)', 'name': 'Invoice', 'text': 'Main|Extra',"
			+ "    'index': '[¶Invoices¶]+L4+[¶]+L3(1,4)', 'lines': ["
			+ "    { 'id': 0, 'key': 'INVNO', 'name': 'Number', 'type': 3000, 'max': 20 },"
			+ "    { 'id': 1, 'key': 'AMOUNT', 'name': 'Amount', 'type': 3010, 'min': 1, 'max': 12, 'nextTab': true },"
			+ "    { 'id': 2, 'key': 'DOCDATE', 'name': 'Date', 'type': 3004 },"
			+ "    { 'id': 3, 'key': 'CUSTOMER', 'name': 'Customer', 'type': 3000, 'onlyBuzzwords': true } ] },"
			+ "  { 'id': 2, 'guid': '(22222222-2222-2222-2222-222222222222)', 'name': 'Gen2', 'dataOrganisation': 2, 'lines': [],"
			+ "    'aspectAssocs': { 'INV': { 'aspectId': 5 } } } ],"
			+ " 'aspects': [ { 'id': 5, 'name': 'INV', 'lines': { 'NUMBER': { 'key': 'NUMBER', 'type': 3113 } } } ],"
			+ " 'users': [ { 'id': 0, 'name': 'Administrator', 'groups': [10] }, { 'id': 10, 'name': 'Clerks' } ] }";

	/** A wrapper logged in to a new repository in the (empty) folder. */
	public static ELOIXWrapper open(File folder) throws Exception {
		Files.write(new File(folder, "config.json").toPath(), CONFIG.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		ELOIXConfig cfg = new ELOIXConfig();
		// The folder's file URI serves as the repository URL.
		cfg.setRepositoryUrl(folder.toURI().toString());
		cfg.setUserName("Administrator");
		ELOIXWrapper ret = new ELOIXWrapper(cfg);
		ret.checkConnection();
		return ret;
	}
}
