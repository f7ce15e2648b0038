package com.obtaren.msms.accessctrl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Internal class for translation authorized roles to bit-wise representation
 * and mapping of the representation to commands
 */
public class MachineAccessControl
{
    /**
     * Each value is the OR of the bits of every role allowed to run that command.
     */
    private Map<String, Short> commandsAccessControl = new HashMap<String, Short>();
    private RoleBitWise rolesAsBits = new RoleBitWise();
    private static Logger logger = Logger.getLogger(MachineAccessControl.class);

    /**
     * Constructor
     * @param commands list of commands that are allowed
     */
    public MachineAccessControl(Map<String, String> commands)
    {
        for(Map.Entry<String, String> command : commands.entrySet())
        {
            // The split does not trim, so "a, b" yields the role " b", which is distinct from "b".
            String[] roles = command.getValue().split(",");
            short accessValue = 0;
            for(String role : roles)
            {
                // New roles get bits 1, 2, 4, ... in the order they first appear across all
                // commands, so a role's bit differs between instances.
                Short s = rolesAsBits.addRole(role);
                accessValue |= s;
            }

            logger.info("Add access-ctrl record - cmd:"+command+" bit:"+accessValue);
            commandsAccessControl.put(command.getKey(), new Short(accessValue));
        }
    }

    /**
     * Check if role is granted for the command on the stored machine
     * @param role       role
     * @param command    command
     * @return  true in the case if command is allowed and false in the other case.
     */
    public boolean isCommandGranted(String role, String command)
    {
        // A role absent from every command's list is denied everything.
        Short ruleBitData = rolesAsBits.getRoleBitValue(role);
        if(ruleBitData == null)
        {
            return false;
        }

        Short commandAccessControl = commandsAccessControl.get(command);
        if(commandAccessControl == null)
        {
            return false;
        }

        // Access is granted when the role's bit is set in the command mask. For example, mask 5
        // (bits 1 and 4) with role bit 4 gives 4 > 0.
        return ((commandAccessControl & ruleBitData) > 0);
    }

    /**
     * Internal class for mapping of roles to values
     *
     */
    private class RoleBitWise
    {
        private HashMap<String, Short> roles = new HashMap<String, Short>();
        private short currentBitValue = 1;

        Short getRoleBitValue(String role)
        {
            return roles.get(role);
        }

        Short addRole(String role)
        {
            Short s = getRoleBitValue(role);
            if(s != null)
            {
                return s;
            }

            // The value doubles for each new role, so the bits never overlap.
            s = new Short(currentBitValue);
            currentBitValue *= 2;
            roles.put(role, s);
            return s;
        }
    }
}
