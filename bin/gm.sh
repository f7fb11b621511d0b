#!/bin/sh
exec gm "$@"
