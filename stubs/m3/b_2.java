// Stand-in for the m3 permission-request library (not the real library): the result listener.
package m3;

import java.util.List;

public interface b_2 {

    void a();

    void b(List deniedPermissions);
}
