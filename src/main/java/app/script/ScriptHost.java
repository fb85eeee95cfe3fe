/*
 * Callbacks the script runner uses to answer queries and to gate suspended commands.
 */
package app.script;

public interface ScriptHost {
    public abstract int valueOf(int query);
    public abstract boolean isReady(int command);
    public abstract boolean canProceed(int command);
}
