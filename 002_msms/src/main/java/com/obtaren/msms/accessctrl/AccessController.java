package com.obtaren.msms.accessctrl;

import com.obtaren.core.MsmsException;
import com.obtaren.core.communication.AdministratorCmd;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Controller ot access control resolution
 *
 */
public class AccessController
{
    /**
     * This is an eagerly created single instance, so all machines share one version-keyed map.
     */
    private static AccessController instance = new AccessController();

    /**
     * Returns instance of the AccessController
     * @return instance of AccessController
     */
    public static AccessController instance()
    {
        return instance;
    }

    private static Logger logger = Logger.getLogger(AccessController.class);

    private AccessController()
    {

    }

    /**
     * The key is the machine version, so every machine with that version uses the roles read from
     * whichever machine was queried first.
     */
    private Map<String, MachineAccessControl> machinesCtrlAccessContainer = new HashMap<String, MachineAccessControl>();
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Until init() runs, access checks and creation calls succeed without consulting the map.
     */
    private boolean isEnabled = false;

    /**
     * Initializes AccessController
     * @return status of the execution
     */
    public boolean init()
    {
        isEnabled = true;
        return true;
    }

    /**
     * Test if the Access Controller is enabled
     * @return status of enabling
     */
    public boolean isEnabled()
    {
        return isEnabled;
    }

    /**
     * Check if a given command is enabled for a given role
     * @param version version of storage system machine
     * @param role role name
     * @param command command
     * @return true if access allowed, false if not
     */
    public boolean isAccessGranted(String version, String role, String command)
    {
        // A disabled controller grants every command, so no access data is needed before init().
        if(isEnabled == false)
            return true;

        MachineAccessControl machine = getCtrlAccessForVersion(version);
        // An enabled controller with no data for the version denies by default.
        // createAccessControlIfNotExist must have succeeded for that version first.
        if(machine == null)
        {
            logger.error("Failed to find access-control data for the version. version:"+version);
            return false;
        }

        // Only the first word is matched, so "abc x=1" is checked as "abc". A leading space (index
        // 0) leaves the command unchanged.
        int i = command.indexOf(' ');
        if(i > 0)
        {
            command = command.substring(0, i);
        }

        return machine.isCommandGranted(role, command);
    }

    /**
     * Creates access-controller object if it doesn't exist
     * @param st machine state
     * @param version version of the a mishmash machine ( file format version )
     * @return true is operation succeed and false if not
     * @throws MsmsException exception
     * @throws UnrecoverableNetworkProblemException exception
     */
    public boolean createAccessControlIfNotExist(SystemState st, String version)
        throws MsmsException, UnrecoverableNetworkProblemException
    {
        if(isEnabled == false)
            return true;

        logger.info("Check if access-control exists for version:"+version);
        // The check and the later store are not one locked step. Two callers can both build data,
        // and putCtrlAccessForVersion keeps whichever is stored first.
        if(getCtrlAccessForVersion(version) != null)
        {
            return true;
        }

        logger.info("Create access-control for version:"+version);
        MachineAccessControl machineAccessControl = createMachineAccessControl(st);
        if(machineAccessControl == null)
        {
            logger.error("Failed to create access-control for a machine. id:"+st.getMachineId());
            return false;
        }

        logger.info("Add access-control for version:"+version);
        putCtrlAccessForVersion(version, machineAccessControl);

        return true;
    }

    /**
     * Creates access-controller object
     * @param st machine state
     * @return new MachineAccessControl instance
     * @throws MsmsException exception
     * @throws UnrecoverableNetworkProblemException exception
     */
    private MachineAccessControl createMachineAccessControl(SystemState st)
            throws MsmsException, UnrecoverableNetworkProblemException
    {
        logger.info("Create access-control for a machine. id:"+st.getMachineId());
        // The "help" response is expected to map a command name to a comma-separated list of
        // roles. A null response throws rather than returning false.
        Map<String, String> response = AdministratorCmd.getInstance().launchGetDataAsMapCommand(st, "help");
        if(response == null)
        {
            logger.error("Failed to get access-control. id:"+st.getMachineId());
            throw new MsmsException("Failed to get control-access data.", "response is null.");
        }

        // Read all commands from DbObjectTypeEnum and relevant data from response
        Map<String, String> cmdsAccessCtrl = new HashMap<String, String>();

        // Only list commands of object types that this machine supports are recorded. Every other
        // command has no entry and is denied for all roles.
        for (DbObjectTypeEnum objectType : DbObjectTypeEnum.values())
        {
            if (objectType.supports(st) == true)
            {
                String command = objectType.getListCommandName();
                if(command != null)
                {
                    // This is cut the same way as in isAccessGranted, so the stored keys match the
                    // looked-up names.
                    int i = command.indexOf(' ');
                    if(i > 0)
                    {
                        command = command.substring(0, i);
                    }

                    String roles = response.get(command);
                    if (roles != null)
                    {
                        cmdsAccessCtrl.put(command, roles);
                    }
                    else
                    {
                        // The command is only logged here. With no entry it is later denied for
                        // every role.
                        logger.warn("Failed to find the command in the response. command:'"+command+"'");
                    }
                }
            }
        }

        return new MachineAccessControl(cmdsAccessCtrl);
    }

    /**
     * Write access controller for a version
     * @param version string with version of a machine
     * @param mac access for the version
     */
    private void putCtrlAccessForVersion(String version,
            MachineAccessControl mac)
    {
        lock.writeLock().lock();
        try
        {
            // The first record stored for a version wins, and a later one for the same version is
            // dropped.
            if(machinesCtrlAccessContainer.containsKey(version) == false)
            {
                machinesCtrlAccessContainer.put(version, mac);
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Return access controller for a version
     * @param version string with version of a machine 
     * @return access control for the version
     */
    private MachineAccessControl getCtrlAccessForVersion(String version)
    {
        // The read lock lets lookups run concurrently, while stores take the exclusive write lock.
        lock.readLock().lock();
        try
        {
            return machinesCtrlAccessContainer.get(version);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }
}
