// Stand-in for the host server's API class of the same name; the server's API jar can't be had.
package COM.elrolix.fmeserver.security;

import java.security.Principal;

/** A role the authenticated user holds; two principals of the same role name are equal. */
public class FMERolePrincipal implements Principal {

  private final String name_;

  public FMERolePrincipal(String name) {
    name_ = name;
  }

  public String getName() {
    return name_;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof FMERolePrincipal && name_.equals(((FMERolePrincipal) other).name_);
  }

  @Override
  public int hashCode() {
    return name_.hashCode();
  }
}
