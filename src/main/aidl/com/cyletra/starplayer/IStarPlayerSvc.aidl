package com.cyletra.starplayer;

interface IStarPlayerSvc {
    int SetCommand(int mMsg, int nArg, String sPath);
    int GetValue(int mMsg);
}
