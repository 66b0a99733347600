/*
 * Contract for objects that write themselves to an Android JsonWriter.
 */
package com.jalderix.elion.bgservice;

import android.util.JsonWriter;

import java.io.IOException;

interface JsonData {

    void write(JsonWriter writer) throws IOException;

}
