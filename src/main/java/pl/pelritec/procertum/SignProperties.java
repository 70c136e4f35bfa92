/*
 * Empty holder given to UniPDF.setSignProperties; it carries no settings.
 */
package pl.pelritec.procertum;

public class SignProperties {
}
