/*
 * Stores and reads global preferences as one Properties set inside a persisted Settings record,
 * keyed by the domain id (used as both owner and target) and the fixed name in VIEWER_NAME.
 * getGlobalPreferences loads that record and falls back to an empty set. The two setters load the
 * record, or build a new one when none exists, then change it and save. A SQLException is logged,
 * and the method returns an empty set or the code 1; 0 means success. The other interface methods
 * return fixed values without reading or changing any state, and logEvent only writes a trace
 * line.
 */
package com.valtarex.dsview.client.viewer;

import com.valtarex.dsview.server.model.Settings;
import com.valtarex.dsview.server.model.User;
import com.valtarex.dsview.server.service.GlobalInjectService;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.interfaces.InterfaceViewer3;
import com.valtarex.lib.interfaces.SessionStatus;
import com.valtarex.lib.util.StringUtilities;

import java.awt.Window;
import java.sql.SQLException;
import java.util.Properties;

public class PropertyAccessViewer implements InterfaceViewer3
{
    /**
     * Part of the lookup key in getSettings and written into new records by makeSettings, so
     * changing it means records saved under the old name are no longer found.
     */
    private final String VIEWER_NAME = "viewer-video";
    /**
     * Set once at construction and used for both the owner id and the target id of the Settings
     * record.
     */
    private long domainOID;

    // Dummy methods

    @Override
    public int init(Properties configProperties)
    {
        return 1;
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public SessionStatus startSession(String szTargeId, int nMode)
    {
        return null;
    }

    public SessionStatus startSession(String szTargetId, int nAdsapConnectionMode, String subToolType)
    {
        return null;
    }

    @Override
    public int powerOn(String szTargetId)
    {
        return 1;
    }

    @Override
    public int powerOff(String szTargetId)
    {
        return 1;
    }

    @Override
    public int powerCycle(String szTargetId)
    {
        return 1;
    }

    @Override
    public int getPowerState(String szTargetId)
    {
        return 0;
    }

    @Override
    public void registerWindow(Window window, String szTitle, int nType)
    {
    }

    @Override
    public Properties getUserPreferences()
    {
        return new Properties();
    }

    @Override
    public String getUserPreference(String szKey)
    {
        return null;
    }

    @Override
    public int setUserPreferences(Properties preferences)
    {
        return 1;
    }

    @Override
    public int setUserPreference(String szKey, String szValue)
    {
        return 1;
    }

    @Override
    public Properties getUserDevicePreferences(String szTargetId)
    {
        return new Properties();
    }

    @Override
    public String getUserDevicePreference(String szTargetId, String szKey)
    {
        return null;
    }

    public String geDeviceKVMSequence(String szTargetId, String szKey)
    {
        return null;
    }

    @Override
    public int setUserDevicePreferences(String szTargetId, Properties preferences)
    {
        return 1;
    }

    @Override
    public int setUserDevicePreference(String szTargetId, String szKey, String szValue)
    {
        return 1;
    }

    @Override
    public String getDeviceKVMSequence(String szTargetId, String szKey)
    {
        return null;
    }

    public PropertyAccessViewer()
    {
        // Scopes this instance to the active domain of the user bound to the current thread.
        this(User.getThreadUser().getActiveDomainId());
    }

    public PropertyAccessViewer(long domainOID)
    {
        this.domainOID = domainOID;
    }

    @Override
    public int logEvent(int nEventId, String[] aszParams)
    {
        // Only traces the event id and parameters; the returned 0 does not depend on the input.
        Trace.logInfo("PropertyAccessViewer", "Event #" + nEventId + " w/ parms " + StringUtilities.arrayToString(aszParams));
        
        return 0;
    }

    @Override
    public Properties getGlobalPreferences()
    {
        // Never returns null: with no stored record, or after a database error, the caller gets a
        // fresh empty Properties.
        try {
            Settings settings = getSettings();
            if (settings != null) {
                return settings.getProperties();
            }
        }
        catch(SQLException sqle) {
            Trace.logError("GetPrefsCmd:getPrefs", "DB Error", sqle);
        }
        return new Properties();
    }

    @Override
    public String getGlobalPreference(String szKey)
    {
        Properties props = getGlobalPreferences();
        // Reloads the whole set from the database on each call; yields null when the key is absent
        // or the lookup failed.
        return props.getProperty(szKey);
    }

    @Override
    public int setGlobalPreferences(Properties preferences)
    {
        try {
            Settings settings = getSettings();
            // Find-or-create: a record missing from the database is built in memory here, and the
            // save below writes it out.
            if ( settings == null ) {
                settings = makeSettings();
            }
            // Replaces the whole stored set, so keys left out of preferences are no longer saved,
            // unlike setGlobalPreference, which changes one key.
            settings.setProperties( preferences );
            settings.save();
            return 0;
        }
        catch(SQLException sqle) {
            Trace.logError("SetPrefsCmd:updatePrefs", "DB Error", sqle);
        }
        return 1;
    }

    @Override
    public int setGlobalPreference(String szKey, String szValue)
    {
        try {
            Settings settings = getSettings();
            if ( settings == null ) {
                settings = makeSettings();
            }
            // Changes only this key and keeps every other stored preference.
            settings.getProperties().setProperty( szKey, szValue );            
            settings.save();
            return 0;
        }
        catch(SQLException sqle) {
            Trace.logError("SetPrefsCmd:updatePrefs", "DB Error", sqle);
        }
        return 1;
    }

    private Settings getSettings() throws SQLException
    {
        // The domain id is boxed for the Object[] parameters and passed twice, once for the owner
        // column and once for the target column.
        Long domainId = new Long(domainOID);
        return Settings.find("m_lOwnerId = ? AND m_lTargetId = ? AND m_szName = ?", new Object[]{domainId, domainId, VIEWER_NAME});
    }

    private Settings makeSettings()
    {
        // The owner, target and name set below match the getSettings query, so the record is found
        // again once saved.
        Settings settings = (Settings)GlobalInjectService.getService(Settings.class);
        settings.setOwnerId( domainOID );
        settings.setTargetId( domainOID );
        settings.setName( VIEWER_NAME );
        settings.setProperties( new Properties() );
        return settings;
    }
}
