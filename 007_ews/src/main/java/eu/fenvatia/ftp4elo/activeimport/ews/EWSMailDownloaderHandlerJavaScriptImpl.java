/*
 * Runs a user-supplied JavaScript handler for downloaded mail items. Either constructor gets the
 * script text, from a UTF-8 file or directly, and evaluates it once in a JavaScript engine. Each
 * handleItem call then invokes the script's global handleItem function with the context, on the
 * same engine, so state the script keeps survives between items.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class EWSMailDownloaderHandlerJavaScriptImpl implements EWSMailDownloaderHandler {

    private ScriptEngine scriptEngine;

    public EWSMailDownloaderHandlerJavaScriptImpl(File scriptFile) throws IOException, Exception {
        String scriptCode = new String(Files.readAllBytes(scriptFile.toPath()), "UTF-8");
        init(scriptCode);
    }

    public EWSMailDownloaderHandlerJavaScriptImpl(String scriptCode) throws Exception {
        init(scriptCode);
    }

    private void init(String scriptCode) throws Exception {
        ScriptEngineManager manager = new ScriptEngineManager();
        String scriptEngineName = "JavaScript";
        // ScriptEngineManager returns null when no engine is registered under this name in the
        // runtime; that case is turned into an exception here.
        ScriptEngine engine = manager.getEngineByName(scriptEngineName);
        if (engine == null) {
            throw new Exception("Cannot get script engine " + scriptEngineName);
        }
        // Evaluating the script defines its functions; a syntax or runtime error throws a
        // ScriptException before the field is assigned.
        engine.eval(scriptCode);
        scriptEngine = engine;
    }

    @Override
    public void handleItem(EWSMailDownloaderContext ctx) throws NoSuchMethodException, ScriptException {
        Invocable invocableEngine = (Invocable) scriptEngine;
        // Throws NoSuchMethodException if the script defines no function named handleItem.
        invocableEngine.invokeFunction("handleItem", ctx);
    }

}
