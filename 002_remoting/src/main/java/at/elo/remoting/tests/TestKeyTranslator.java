/*
 * Runs the key names B6.Test and ELO_FNAME through two EloKeyNameTranslator instances in turn;
 * each spec string holds a regular expression and a {0} template around a pilcrow.
 */
package at.elo.remoting.tests;

import at.elo.remoting.EloKeyNameTranslator;

public class TestKeyTranslator
{
	public static void main(String[] args)
	{
		String in = "B6\\.(.+)¶B6_{0}";
		String out = "B6_(.+)¶B6.{0}";
		
		EloKeyNameTranslator transIn = new EloKeyNameTranslator(in);
		EloKeyNameTranslator transOut = new EloKeyNameTranslator(out);
		
		String keyName = "B6.Test";
		
		keyName = transIn.translate(keyName);
		keyName = transOut.translate(keyName);
		keyName = "ELO_FNAME";
		keyName = transIn.translate(keyName);
		keyName = transOut.translate(keyName);
	}
}
