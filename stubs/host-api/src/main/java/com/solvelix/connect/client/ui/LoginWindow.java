// Stand-in for the Solvelix Connect host: the Administrator's plain login window.
package com.solvelix.connect.client.ui;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.model.LoginStatus;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginWindow extends JFrame {

    private final JTextField server = new JTextField();
    private final JTextField username = new JTextField();
    private final JPasswordField password = new JPasswordField();
    private final JLabel message = new JLabel(" ");

    public LoginWindow(String serverUrl) {
        super("Solvelix Connect Administrator - Login");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        server.setText(serverUrl);
        JButton login = new JButton("Login");
        login.addActionListener(event -> login());
        getRootPane().setDefaultButton(login);
        setLayout(new GridLayout(0, 2, 6, 6));
        add(new JLabel("Server URL:"));
        add(server);
        add(new JLabel("Username:"));
        add(username);
        add(new JLabel("Password:"));
        add(password);
        add(message);
        add(login);
        setSize(460, 180);
        setLocationRelativeTo(null);
    }

    private void login() {
        try {
            Client client = new Client(server.getText(), PlatformUI.HTTPS_PROTOCOLS, PlatformUI.HTTPS_CIPHER_SUITES);
            LoginStatus status = client.login(username.getText(), new String(password.getPassword()));
            if (status.getStatus() != LoginStatus.Status.SUCCESS && status.getStatus() != LoginStatus.Status.SUCCESS_GRACE_PERIOD) {
                message.setText(status.getMessage());
                return;
            }
            PlatformUI.SERVER_URL = server.getText();
            new Solvelix(client);
            dispose();
        } catch (Exception e) {
            message.setText("Could not connect: " + e.getMessage());
        }
    }
}
