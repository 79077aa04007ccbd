// Stand-in for the maker's fr.ixsario.lib.project.resource.MessageManager (not to be had): the members this project
// calls.
package fr.ixsario.lib.project.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the bundles <code>&lt;package&gt;.messages</code> and <code>&lt;package&gt;.application</code>
 */
public class MessageManager {

    protected final Map<String, String> messages;
    protected final Map<String, String> appMessages;

    public MessageManager(String packageName) {
        messages = load(packageName + ".messages");
        appMessages = load(packageName + ".application");
    }

    protected static Map<String, String> load(String bundleName) {
        Map<String, String> texts = new HashMap<>();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
            for (String key : bundle.keySet()) {
                texts.put(key, bundle.getString(key));
            }
        } catch (MissingResourceException e) {
            // no text for this package
        }
        return texts;
    }

    /**
     * Lays the texts of another {@link MessageManager} over this one's
     */
    public void pushProperties(MessageManager other) {
        if (other != null) {
            messages.putAll(other.messages);
            appMessages.putAll(other.appMessages);
        }
    }

    public String getMessage(String key) {
        return messages.getOrDefault(key, key);
    }

    public String getAppMessage(String key) {
        return appMessages.getOrDefault(key, key);
    }

}
