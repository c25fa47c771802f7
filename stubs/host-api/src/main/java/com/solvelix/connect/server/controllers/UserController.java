// Stand-in for the Solvelix Connect host: the users of the server, kept in the data folder. One local
// user, admin/admin with id 1, is made on first use.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.model.User;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UserController {

    private final File usersFile = new File(HostData.folder("."), "users.xml");
    private final File passwordsFile = new File(HostData.folder("."), "passwords.xml");

    public synchronized List<User> getAllUsers() {
        return new ArrayList<>(load().values());
    }

    /** The user with this id, or with this name when the id is null; null when there is none. */
    public synchronized User getUser(Integer userId, String userName) {
        for (User user : load().values()) {
            if (userId != null ? userId.equals(user.getId()) : Objects.equals(userName, user.getUsername())) {
                return user;
            }
        }
        return null;
    }

    /** Stores the user; a user without an id is added with the next free id. */
    public synchronized void updateUser(User user) {
        Map<Integer, User> users = load();
        if (user.getId() == null) {
            user.setId(users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
        }
        users.put(user.getId(), user);
        write(usersFile, new ArrayList<>(users.values()));
    }

    /** True when the user has a local password and it is this one. */
    public synchronized boolean checkUserPassword(String userName, String password) {
        load();
        Object stored = passwords().get(userName);
        return stored != null && stored.equals(password);
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, User> load() {
        Map<Integer, User> users = new java.util.TreeMap<>();
        if (!usersFile.exists()) {
            User admin = new User();
            admin.setId(1);
            admin.setUsername("admin");
            admin.setRole("Administrator");
            users.put(1, admin);
            write(usersFile, new ArrayList<>(users.values()));
            Map<String, String> passwords = new HashMap<>();
            passwords.put("admin", "admin");
            write(passwordsFile, passwords);
            return users;
        }
        for (User user : (List<User>) read(usersFile)) {
            users.put(user.getId(), user);
        }
        return users;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> passwords() {
        return passwordsFile.exists() ? (Map<String, String>) read(passwordsFile) : new HashMap<>();
    }

    private static Object read(File file) {
        try {
            return ObjectXMLSerializer.getInstance().deserialize(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(File file, Object value) {
        try {
            Files.writeString(file.toPath(), ObjectXMLSerializer.getInstance().serialize(value), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
