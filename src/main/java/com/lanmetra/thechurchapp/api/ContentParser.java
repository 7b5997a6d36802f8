/*
 * Single-method contract that parses a handler's XML feed text into that handler's own fields.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Fills a handler from the XML feed it loaded. JSON feeds go through Gson instead.
 */
public interface ContentParser {
    void parse(String xml, ActionHandler handler);
}
