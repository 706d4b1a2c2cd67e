/*
 * Runs a manual console test: it loads a fixed logback XML without resetting the context, prints
 * the root logger's file, then logs one INFO and one ERROR line for each byte read from standard
 * input until a 'q' arrives.
 */
package eu.fenvatia.ftp4elo.log;

import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackTester 
{
    protected static Logger log = LoggerFactory.getLogger(LogbackTester.class);
    
    public static void main(String[] args) throws JoranException, IOException {
        File configFile = new File("D:\\Entwicklung\\ExampleVendor\\ELOApplications\\FTP4ELO\\Core\\home\\res\\conf\\logback_minute.xml");
                
        if (configFile.isFile())
        {
            // Passing false merges the file into the current configuration instead of resetting
            // it.
            LogbackHelper.configure(configFile, false);

            File rootLogFile = LogbackHelper.getRootLogFile();
            System.out.println("Root-Log-File: "+ rootLogFile);
            
            while (true) {
                // Every byte counts, including the line break, so typing "x" and Enter logs two
                // INFO/ERROR pairs.
                int c = System.in.read();
                if (c == 'q') {
                    break;
                }
                log.info("TEST OUTPUT");
                log.error("TEST OUTPUT");
            }
        }
        else 
        {
            System.out.println("Cannot find logback.xml");
        }
    }
}
