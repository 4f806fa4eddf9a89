var webappAsset = true;
