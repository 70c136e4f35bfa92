package pl.pelritec.procertum;

// Settings of a PDF signature; the defaults serve every signature made so far.
public class SignProperties {
}
