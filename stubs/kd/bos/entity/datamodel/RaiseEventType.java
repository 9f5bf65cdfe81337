// Stand-in for the platform's kinds of event that run form rules.
package kd.bos.entity.datamodel;

public enum RaiseEventType {
    Initialized
}
