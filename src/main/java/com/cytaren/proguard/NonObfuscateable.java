package com.cytaren.proguard;

// Stands in for the SDK's marker of classes whose names and fields must keep their names (Gson, JNI).
public interface NonObfuscateable
{
}
