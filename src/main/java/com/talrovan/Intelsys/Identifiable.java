package com.talrovan.Intelsys;

/** Something the server knows by a numeric id. */
public interface Identifiable {
    Integer getId();
}
