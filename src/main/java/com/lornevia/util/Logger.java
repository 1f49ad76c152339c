package com.lornevia.util;

import java.util.logging.Level;

/**
 * Logger - a thin wrapper over java.util.logging. Debug goes to FINE, so it is quiet by default.
 */
public class Logger
{
    private java.util.logging.Logger logger;


    private Logger(java.util.logging.Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getLogger(String name)
    {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void info(String msg)
    {
        this.logger.logp(Level.INFO, this.logger.getName(), null, msg);
    }

    public void error(String msg)
    {
        this.logger.logp(Level.SEVERE, this.logger.getName(), null, msg);
    }

    public void debug(String msg)
    {
        this.logger.logp(Level.FINE, this.logger.getName(), null, msg);
    }
}
