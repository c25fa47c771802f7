// Stand-in for the Solvelix Connect host: a user of the server.
package com.solvelix.connect.model;

public class User {

    private Integer id;
    private String username;
    private String firstName;
    private String lastName;
    private String organization;
    private String email;
    private String phoneNumber;
    private String description;
    private String industry;
    private String country;
    private String stateTerritory;
    private String role;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getOrganization() { return organization; }
    public void setOrganization(String organization) { this.organization = organization; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getIndustry() { return industry; }
    public void setIndustry(String industry) { this.industry = industry; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getStateTerritory() { return stateTerritory; }
    public void setStateTerritory(String stateTerritory) { this.stateTerritory = stateTerritory; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    /** The user as the event log records it. */
    public String toAuditString() {
        return "User[id=" + id + ", username=" + username + ", firstName=" + firstName + ", lastName=" + lastName + ", email=" + email + "]";
    }
}
