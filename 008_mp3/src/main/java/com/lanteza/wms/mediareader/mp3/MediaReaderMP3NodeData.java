/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteza.wms.mediareader.mp3;

public class MediaReaderMP3NodeData
{
}
