/*
 * Callback pair receiving the hash text and the definition text as strings.
 */
package de.renvino.webweaver.json.interfaces;

public interface ApiCourseletHashInterface {
    void courseletHashReturned(String hash);
    void courseletDefinitionReturned(String definition);
}
