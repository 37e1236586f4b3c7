/*
 * Declares an empty public class with no fields or methods.
 */
package com.gallabex.webpos;

public class WebPOSManager
{

}
