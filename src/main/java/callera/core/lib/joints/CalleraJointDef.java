/*
 * Joint definition carrying an ID, a name and two actor integers.
 */
package callera.core.lib.joints;

import callera.thirdparty.org.jbox2d.dynamics.joints.JointDef;

public class CalleraJointDef extends JointDef
{
    public int ID;
    public String name;

    public int actor1;
    public int actor2;
}
