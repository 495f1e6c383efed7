package cbsw;

import java.util.prefs.Preferences;

/**
 * Replaces the maker's library: a device reached through a RegisterIo, whose registers are
 * addressed by byte.
 */
public interface Io {

    void init(RegisterIo io);

    void setPreferencesRoot(Preferences prefs);

    void setName(String name);

    void put(int address, byte[] bytes) throws RegisterIoException;

    void get(int address, byte[] bytes) throws RegisterIoException;
}
