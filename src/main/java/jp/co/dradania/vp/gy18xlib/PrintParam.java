/*
 * Declares an empty public class with no fields or methods.
 */
package jp.co.dradania.vp.gy18xlib;

public class PrintParam {
}
