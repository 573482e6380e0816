package com.rsa.jsafe;

public interface HashAlgorithm {}
