// Stand-in for the control server's answer (com.zalnerex.service.control, the platform service that
// commands student tablets): the times a student's tablet is locked; the stand-in forbids nothing.
package com.zalnerex.service.control;

import java.util.ArrayList;
import java.util.List;

public class ForbidTime {
    public long schoolId;
    public long userId;
    public List<String> times = new ArrayList<>();
}
