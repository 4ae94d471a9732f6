// Stand-in for Flurry's module type (obfuscated com.flurry.android class, no registry serves this
// build): the element type of the module list given at init.
package e.d.a;

public interface e_2 {
}
