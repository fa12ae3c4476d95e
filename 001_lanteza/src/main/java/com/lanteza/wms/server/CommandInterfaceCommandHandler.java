/*
 * Keeps a registry of commands by name, each name holding an ordered list so several commands can
 * share one name. Registration and lookup hold one lock object. getCommand walks a name's list in
 * order and returns the first command whose canHandle accepts the request, skipping commands whose
 * canHandle throws. Commands are registered as instances or by class name, in which case they are
 * created reflectively.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler 
{
    private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
    private Object lock = new Object();

    public void addCommand(String name, String className)
    {
    	// -1 means append.
    	addCommand(name, className, -1);
    }
    
    public void addCommand(String name, ICommandInterfaceCommand command)
    {
    	addCommand(name, command, -1);
    }
    
    /**
     * Loads the class and creates it with its no-argument constructor; a missing class, a failing
     * constructor or a class not implementing ICommandInterfaceCommand is logged and nothing is
     * registered.
     */
    public void addCommand(String name, String className, int indexAt)
    {
    	ICommandInterfaceCommand command = null;
    	
    	try
    	{
    		Class<?> newClass = Class.forName(className);
    		if (newClass == null)
    		{
    			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.indexOf(0x17, "") + className);
    			return;
    		}
    		
    		command = (ICommandInterfaceCommand)newClass.newInstance();
    		if (command == null)
    		{
    			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.split("", 244 / 52) + className);
    			return;
    		}
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.indexOf(43 - -7, "") + ex.toString());
    		return;
    	}
    	
    	addCommand(name, command, indexAt);
    }
    
    public void addCommand(String name, ICommandInterfaceCommand command, int indexAt)
    {
    	synchronized(lock)
    	{
	    	List<ICommandInterfaceCommand> commands = commandsByName.get(name);
	    	if (commands == null)
	    	{
	    		commands = new ArrayList<ICommandInterfaceCommand>();
	    		commandsByName.put(name, commands);
	    	}
	    	
	    	// An index below zero or at or past the size appends; otherwise later commands shift
	    	// right. With two commands, index 1 puts the new one second and index 5 appends. The
	    	// same command can be added twice.
	    	if (indexAt < 0 || indexAt >= commands.size())
	    		commands.add(command);
	    	else
	    		commands.add(indexAt, command);
    	}
    }
    
    public Set<String> getCommandNames()
    {
    	// A copy taken under the lock, so callers can iterate while others register.
    	Set<String> cmds = new HashSet<String>();
    	
    	synchronized(lock)
    	{
    		cmds.addAll(commandsByName.keySet());
    	}
    	
    	return cmds;
    }
    
    public List<ICommandInterfaceCommand> getCommands(String name)
    {
    	// Returns a copy, empty for an unknown name, so callers never touch the shared list.
    	List<ICommandInterfaceCommand> cmds = new ArrayList<ICommandInterfaceCommand>();
    	
    	synchronized(lock)
    	{
	    	List<ICommandInterfaceCommand> commands = commandsByName.get(name);
	    	if (commands != null) cmds.addAll(commands);
    	}

    	return cmds;
    }
    
    /**
     * Registration order, adjusted by indexAt, decides which command wins. Returns null for an
     * unknown name or when no command accepts the request. canHandle runs while the lock is held,
     * so a slow check also delays registration and other lookups.
     */
    public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage request)
    {
    	ICommandInterfaceCommand cmd = null;
    	
    	synchronized(lock)
    	{
	    	List<ICommandInterfaceCommand> commands = commandsByName.get(name);
	    	if (commands != null)
	    	{
	    		for(ICommandInterfaceCommand command : commands)
		    	{
	    			boolean canHandle = false;
	    			try{canHandle = command.canHandle(request);}catch(Exception e){continue;}
		    		if (canHandle)
		    		{
		    			cmd = command;
		    			break;
		    		}
		    	}
	    	} 
    	}
    	
    	return cmd;
    }

}
