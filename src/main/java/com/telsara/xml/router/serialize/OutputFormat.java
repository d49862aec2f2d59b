package com.telsara.xml.router.serialize;

/**
 * Specifies an output format to control the serializer: indenting, line
 * separator and the handling of white space. The settings are those of the
 * Xerces output format, which does the work.
 */
public class OutputFormat extends org.apache.xml.serialize.OutputFormat {

    /**
     * Constructs a new output format with the default values: XML output in
     * UTF-8, with no indenting.
     */
    public OutputFormat() {
        super();
    }

}
