package app.sqm.filter;

public enum FilterAction {
    replace,
    discard;          //Never send a record for this subrecordType
}
