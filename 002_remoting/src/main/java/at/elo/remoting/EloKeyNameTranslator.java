package at.elo.remoting;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Key name translation service. The key name translation table is given by a
 * String describing ordered pairs in the form regex => key name
 * 
 */
public class EloKeyNameTranslator {

    private String definition;
    
    public EloKeyNameTranslator(String definition) {
        this.definition = definition;
    }
    
    /**
     * Translate the given key name according to the definition.
     * @param keyName The key name to translate
     * @return The translated key name. If no translation was found, the key name is returned as is.
     */
    public String translate(String keyName) {
        String ret = null;
   
        if (this.definition == null || this.definition.length() == 0) {
            ret = keyName;
        }
        else {
            // Entries are separated by the pilcrow character and read as alternating pattern and
            // format, so "a(.*)¶x{0}" is one pair.
            String[] parts = this.definition.split("¶");
            
            // An odd count means some pattern has no format, so the whole definition is refused on
            // every call, whatever the key.
            if (parts.length % 2 != 0) {
                throw new IllegalArgumentException("Translation definition must be a set of pairs");
            }

            for(int i=0; i < parts.length; i+=2) {
                // Patterns are compiled again on each call; the first pair whose pattern matches
                // the whole key wins.
                Pattern pattern = Pattern.compile(parts[i]);
                Matcher matcher = pattern.matcher(keyName);
                
                if (matcher.matches()) {
                    // Capture group 1 becomes {0} in the format, group 2 becomes {1}, and so on;
                    // group 0 is never passed.
                    Object[] args = new Object[matcher.groupCount()];
                    
                    for (int x=0; x < args.length; x++) {
                        args[x] = matcher.group(x+1);
                    }
                    
                    // The format follows MessageFormat rules, so a literal quote or brace must be
                    // escaped there.
                    MessageFormat msgFormat = new MessageFormat(parts[i+1]);
                    ret = msgFormat.format(args);
                    break;
                }
            }
            
            if (ret == null) {
                ret = keyName;
            }
        }
        
        return ret;
    }
    
}
