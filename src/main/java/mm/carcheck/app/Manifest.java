/*
 * Exposes this app's single custom permission name as a string constant.
 */
package mm.carcheck.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "mm.carcheck.app.permission.C2D_MESSAGE";
  }
}
