// Stand-in for the Solvelix Connect host: hands out the host controllers.
package com.solvelix.connect.server.controllers;

public class ControllerFactory {

    private static final ControllerFactory FACTORY = new ControllerFactory();
    private final ConfigurationController configurationController = new ConfigurationController();
    private final UserController userController = new UserController();
    private final EventController eventController = new EventController();

    public static ControllerFactory getFactory() {
        return FACTORY;
    }

    public ConfigurationController createConfigurationController() {
        return configurationController;
    }

    public UserController createUserController() {
        return userController;
    }

    public EventController createEventController() {
        return eventController;
    }
}
