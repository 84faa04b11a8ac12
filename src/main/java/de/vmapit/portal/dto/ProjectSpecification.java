/*
 * Holds the project name that is written to Paper on first launch.
 */
package de.vmapit.portal.dto;

public class ProjectSpecification {
    private String name;

    public ProjectSpecification(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
